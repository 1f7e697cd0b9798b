/*
 * Builds a list page of calendar tools and configured ad entries as a LinearLayout wrapping an
 * inflated layout. Construction runs loadTitles, loadAd and initList in that order, because
 * buildItems reads both the resolved titles and the parsed ad list when it fills the shared list
 * of JSON entries. ToolsAdapter renders that same list. The click handler turns the clicked entry
 * into an Intent: built-in tools open their stored activity class, while ad entries open either an
 * apps page or a web page depending on the ad bean. Loaded ads are also passed to the
 * AdDataListener given to the constructor.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.log.Logger;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.bean.AdDex24ListBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ZipUnpacker;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.ImageDownloader;
import cn.ralvitor.ecalendar.tools.almanac.ChooseDayActivity;
import cn.ralvitor.ecalendar.tools.astro.AstroActivity;
import cn.ralvitor.ecalendar.tools.calculate.CalculateActivity;
import cn.ralvitor.ecalendar.tools.dream.DreamActivity;
import cn.ralvitor.ecalendar.tools.find.MoreToolsPage;
import cn.ralvitor.ecalendar.tools.mc.MCActivity;
import cn.ralvitor.ecalendar.tools.wongtaisin.WongTaiSinActivity;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;


public class MoreSettingsView extends LinearLayout {
	private View contentView;
	private PeacockManager peacockManager;
	private MoreToolsPage helper;
	private Activity activity;
	private CalendarPreferences calendarPrefs;
	private ListView listView;
	private ToolsAdapter adapter;
	
	final String userIconKey = "setting_ic_user";
	final String weatherIconKey = "setting_ic_weather";
	final String almanacIconKey = "setting_ic_huangli";
	final String dreamIconKey = "setting_ic_jiemeng";
	final String astroIconKey = "setting_ic_xingzuo";
	final String fortuneIconKey = "setting_ic_shengli";
	final String calculateIconKey = "setting_ic_jisuan";
	final String settingsIconKey = "setting_ic_shezhi";
	final String themeIconKey = "setting_ic_zhuti";
	/**
	 * Shared with ToolsAdapter by reference. Each entry carries type (noADType or adType), name,
	 * icon as a drawable id, iconUrl (empty for built-in tools) and class; ad entries also keep
	 * the AdDex24Bean itself under beanType.
	 */
	private ArrayList<JSONObject> items = new ArrayList<JSONObject>();
	/**
	 * Set by loadAd and read by buildItems; stays null until loadAd has run.
	 */
	private AdDex24ListBean adList = null;
	private String userZoneTitle = "";
	private String todayHistoryTitle = "";
	private String gradeNoMarketTitle = "";
	private String astroTitle = "";
	private String chooseDayTitle = "";
	private String dreamTitle = "";
	private String cycleTitle = "";
	private String calculateTitle = "";
	private String themeTitle = "";
	private String settingsTitle = "";
	private String goodRateTitle = "";
	private String feedbackTitle = "";
	private String recommendTitle = "";
	private String almanacTitle = "";
	private String wongTaiSinTitle = "";
	/**
	 * Collects ad beans in buildItems; this is the list handed to the listener, and the ad rows
	 * hold the same bean objects.
	 */
	private ArrayList<AdDex24Bean> adBeans = new ArrayList<AdDex24Bean>();
	private ToolsActivity toolsActivity = new ToolsActivity();
	/**
	 * May be null; buildItems checks it before calling.
	 */
	private AdDataListener listener;

	public MoreSettingsView(Activity activity, AdDataListener listener) {
		super(activity);
		this.activity = activity;
		this.listener = listener;
		this.peacockManager = PeacockManager.getInstance(this.activity.getApplicationContext(), AppConstants.exitPageDir);
		this.helper = new MoreToolsPage(this.activity);
		this.calendarPrefs = CalendarPreferences.getInstance(this.activity);
		initView();
	}

	private void initView(){
		contentView = inflate(activity, R.layout.more_settings_view, null);
		loadTitles();
		loadAd();
		initList();
		addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private void loadTitles(){
		userZoneTitle = getResources().getString(R.string.user_zone);
		todayHistoryTitle = activity.getString(R.string.todayHistory);
		almanacTitle = activity.getString(R.string.icon9);
		gradeNoMarketTitle = getResources().getString(R.string.settings_grade_no_market);
		astroTitle = getResources().getString(R.string.icon2);
		chooseDayTitle = getResources().getString(R.string.jirichaxun);
		dreamTitle = getResources().getString(R.string.icon4);
		cycleTitle = getResources().getString(R.string.icon6);
		calculateTitle = getResources().getString(R.string.icon12);
		themeTitle = getResources().getString(R.string.setting_Theme);
		settingsTitle = getResources().getString(R.string.settings);
		goodRateTitle = getResources().getString(R.string.good_rate);
		feedbackTitle = getResources().getString(R.string.settings_feedback);
		recommendTitle = getResources().getString(R.string.recommend_us);
		wongTaiSinTitle = getResources().getString(R.string.wongtaisin);
	}
	
	private void initList(){
		listView = (ListView) contentView.findViewById(R.id.listView);
		// 初始化列表数据
		buildItems();

		adapter = new ToolsAdapter(activity, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent();
				try {
					// Ad entries store an empty string under class, so only built-in tools get an
					// explicit target here; Android's JSONObject coerces the stored Class to its
					// non-empty string form.
					if (!TextUtils.isEmpty(items.get(position).getString("class"))) {
						Class<?> targetClass = (Class<?>) items.get(position).get("class");
						i.setClass(activity, targetClass);
					}

					String title = (String) items.get(position).get("name");
					String type = (String) items.get(position).get("type");
					if (!TextUtils.isEmpty(type)) {
						// For beanType 1, an empty action URL opens the apps page titled with the
						// ad and a non-empty one opens the web page; any other beanType always
						// opens the web page.
						if (type.equals("adType")) {
							AdDex24Bean ad = (AdDex24Bean) items.get(position).get("beanType");
							if (ad.beanType == 1) {
								if (TextUtils.isEmpty(ad.actionUrl)) {
									i = new Intent(activity, AppsAndGameActivity.class);
									i.putExtra("title", ad.title);
									activity.startActivity(i);
								} else {
									i = new Intent(activity, WebViewActivity.class);
									i.putExtra("webUrl", ad.actionUrl);
									i.putExtra("requireUserid", ad.requireUserid);
									activity.startActivity(i);
								}
							} else {
								// The bean is the same object held in adBeans, so clearing the
								// red-point flag is also seen through the list given to the
								// listener.
								ad.isShowRedPoint = false;
								i = new Intent(activity, WebViewActivity.class);
								String url=ad.actionUrl;
								// When the URL contains this host string, the stored location is
								// appended as lon and lat, joined with '&' if a query already
								// exists and '?' otherwise; e.g. an action URL without '?' becomes
								// URL?lon=<lon>&lat=<lat>, and a missing coordinate becomes an
								// empty value.
								if(ad.actionUrl.contains("58.com")){
									JSONObject location= CalendarSettings.getInstance(activity).getLocationJson();
									url+=(ad.actionUrl.contains("?")?"&lon=":"?lon=")+location.optString("lon","")+"&lat="+location.optString("lat","");
								}
								i.putExtra("webUrl", url);
								CommonUtils.log( "跳转的uRl：" + url);
								i.putExtra("requireUserid", ad.requireUserid);
								activity.startActivity(i);
							}
						} else if (type.equals("noADType")) {
							// The intent already targets WebViewActivity from the class key; this
							// adds the page title and a URL ending in today's MMDD date.
							if (title.equals(todayHistoryTitle)) {
								i.putExtra("webTitle", todayHistoryTitle);
								Logger.debug( "getNowDateStr()=" + getNowDateStr());
								i.putExtra("webUrl", "http://yun.calendar-site.example/history_day.html?date=" + getNowDateStr());
								activity.startActivity(i);
							} else if (title.equals(cycleTitle)) {
								activity.startActivity(i);
							} else {
								activity.startActivity(i);
							}
						} else {
							activity.startActivity(i);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Resulting order is cycle, dream, astro, calculate, choose day, today in history, Wong Tai
	 * Sin, then ads; when shouldHideTools is true the dream, astro and Wong Tai Sin entries are
	 * skipped.
	 */
	private void buildItems() {
		// Cleared first so a rebuild replaces the entries in place; the adapter holds this same
		// list object.
		items.clear();
		try {
			// 周期
			JSONObject item = new JSONObject();
			item.put("type", "noADType");
			item.put("name", cycleTitle);
			item.put("icon", R.drawable.more_ic_zhouqi);
			item.put("iconUrl", "");
			item.put("class", MCActivity.class);
			items.add(item);
			// 解梦
			if (!CommonUtils.shouldHideTools()) {
				item = new JSONObject();
				item.put("type", "noADType");
				item.put("name", dreamTitle);
				item.put("icon", R.drawable.more_ic_meng);
				item.put("iconUrl", "");
				item.put("class", DreamActivity.class);
				items.add(item);
			}
			// 星象
			if (!CommonUtils.shouldHideTools()) {
				item = new JSONObject();
				item.put("type", "noADType");
				item.put("name", astroTitle);
				item.put("icon", R.drawable.more_ic_xing);
				item.put("iconUrl", "");
				item.put("class", AstroActivity.class);
				items.add(item);
			}
			// 计算
			item = new JSONObject();
			item.put("type", "noADType");
			item.put("name", calculateTitle);
			item.put("icon", R.drawable.more_ic_calculator);
			item.put("iconUrl", "");
			item.put("class", CalculateActivity.class);
			items.add(item);
			// 查询吉日
			item = new JSONObject();
			item.put("type", "noADType");
			item.put("name", chooseDayTitle);
			item.put("icon", R.drawable.ji);
			item.put("iconUrl", "");
			item.put("class", ChooseDayActivity.class);
			items.add(item);

			// 历史上的今天
			item = new JSONObject();
			item.put("type", "noADType");
			item.put("name", todayHistoryTitle);
			item.put("icon", R.drawable.more_ic_lishi);
			item.put("iconUrl", "");
			item.put("class", WebViewActivity.class);
			items.add(item);

			// Wong Tai Sin also needs a mounted SD card and ZipUnpacker.hasHuangliDb to return
			// true.
			if (!CommonUtils.shouldHideTools() && ImageDownloader.isSdCardMounted() && ZipUnpacker.hasHuangliDb()) {
				// 王太占卜
				item = new JSONObject();
				item.put("type", "noADType");
				item.put("name", wongTaiSinTitle);
				item.put("icon", R.drawable.more_ic_qian);
				item.put("iconUrl", "");
				item.put("class", WongTaiSinActivity.class);
				items.add(item);
			}
			// adSize counts only the freshly parsed ads; e.g. with 3 parsed ads, indexes 0 to 2 of
			// adBeans become 3 rows placed after the tools.
			if (adList != null && adList.adDex24Beans.size() > 0) {
				int adSize = adList.adDex24Beans.size();
				adBeans.addAll(adList.adDex24Beans);
				if (listener != null)
					listener.onAdsLoaded(adBeans);
				for (int i = 0; i < adSize; i++) {
					item = new JSONObject();
					item.put("type", "adType");
					item.put("beanType", adBeans.get(i));
					item.put("name", adBeans.get(i).title);
					item.put("icon", R.drawable.note_pic_loading);
					item.put("iconUrl", adBeans.get(i).iconUrl);
					// The empty class string is what makes the click handler skip setClass for
					// ads.
					item.put("class", "");
					items.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders icon and title rows from the list passed in, which is the outer items list itself,
	 * not a copy.
	 */
	private class ToolsAdapter extends BaseAdapter {
		private Context context;
		private ToolViewHolder holder;
		private ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		private LayoutInflater inflater;

		public ToolsAdapter(Context context, ArrayList<JSONObject> items) {
			this.context = context;
			this.items = items;
		}
		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * Row data is not exposed here; the click handler reads the outer list by position
		 * instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and then reused through the view holder stored as the view's
			// tag.
			inflater = LayoutInflater.from(context);
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.iconview, null);
				holder = new ToolViewHolder();
				holder.icon = (ETNetworkImageView) convertView.findViewById(R.id.tools_image);
				holder.title = (TextView) convertView.findViewById(R.id.tools_title);
				convertView.setTag(holder);
			} else {
				holder = (ToolViewHolder) convertView.getTag();
			}
			JSONObject item = items.get(position);
			try {
				// Passes the remote icon URL, empty for built-in tools, together with the local
				// drawable id, which for ad rows is the loading image.
				holder.icon.setImageUrl(item.getString("iconUrl"), item.getInt("icon"));
				holder.title.setText(item.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		private class ToolViewHolder {
			ETNetworkImageView icon;
			TextView title;
		}

	}
	// 得到当前的日期字符串MMDD格式
	private String getNowDateStr() {
		// Date.getMonth is zero-based, hence the +1; e.g. 5 March gives month 3 and day 5, each
		// passed through formatTwoDigits before joining.
		Date today = new Date();
		String monStr = CommonUtils.formatTwoDigits(today.getMonth() + 1);
		String dayStr = CommonUtils.formatTwoDigits(today.getDate());
		return monStr + dayStr;
	}

	/**
	 * Synchronized so concurrent calls do not interleave fetching and assigning adList. Recreates
	 * the manager if it is null, fetches ad JSON with fixed arguments and parses it with
	 * MoreToolsPage; calling it alone does not rebuild the list rows.
	 */
	public synchronized void loadAd() {
		if(peacockManager == null){
			peacockManager = PeacockManager.getInstance(activity.getApplicationContext(), AppConstants.exitPageDir);
		}
		String adJson = peacockManager.getCommonADJSONData(activity.getApplicationContext(),
				16, "configuration");
		adList = helper.parseAds(adJson);
	}

	private boolean userZoneNeedShow = false;
	/**
	 * Notifies the adapter only when the value actually changes; the adapter is set during
	 * construction, so the call needs the constructor to have returned.
	 */
	public void setIsUserzoneNeedShow(boolean isNeed) {
		if (userZoneNeedShow != isNeed) {
			userZoneNeedShow = isNeed;
			adapter.notifyDataSetChanged();
		} 
	}

	private PackageInfo packageInfo = null;
	final String ladiesPackage = "cn.ralvitor.ecalendar.ladies";
	final String apkUrl = "http://static.app-vendor.example/apps/meili/meili_zhwnl_latest.apk";

}
