/*
 * Imports friends' birthdays from a remote friend API into the local calendar database as yearly
 * birthday events. On creation a worker thread reads the saved access token and user id. It then
 * pages through the friend-id list 500 at a time and requests friend details in groups of at most
 * 49 ids, parsing each birthday into a FriendInfo in the shared friends list. The worker reaches
 * the UI only through handler message codes, which show or hide the loading view, bind the adapter
 * and show errors. The user can toggle selection and calendar type per friend or for all, and save
 * runs a second worker that inserts or updates one event per selected friend with a birthday.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.ImageLoader;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFestival4BirBean;
import cn.ralvitor.ecalendar.sync.oauth.RenrenOAuth;
import cn.weather.cool.R;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportRenrenBirthActivity extends EFragmentActivity implements View.OnClickListener{
	private HttpManager httpManager;
	private RelativeLayout rootLayout;
	private LinearLayout bottomLayout;
	private ListView listView;
	private LoadingView loadingView;
	private Button saveButton;
	private Button backButton;
	private LinearLayout selectedLayout;
	private ImageView selectAllIcon;
	private TextView allNormalText;
	private FriendAdapter friendAdapter;
	
	private CnNongLiManager nongLiManager;
	
	private String accessToken;
	private String userId;
	/**
	 * Next page to request; loadFriends fetches page 1 and collectFriendIds pre-increments this
	 * before each further page.
	 */
	private int pageNumber = 1;
	private static String friendListUrl = "https://api.renren.com/v2/friend/list";
	private static String userBatchUrl = "https://api.renren.com/v2/user/batch";
	/**
	 * Accumulates ids across all pages; fetchFriendDetailsInBatches empties it as it builds its
	 * requests.
	 */
	private ArrayList<String> friendIds;
	
	/**
	 * Filled by the loader thread, then read by the adapter and the import thread; each index
	 * matches a list position.
	 */
	private ArrayList<FriendInfo> friends = new ArrayList<FriendInfo>();
	/**
	 * Gates every control except back until message 1 has bound the list.
	 */
	private boolean loaded = false;
	private int selectedCount = 0;
	private int totalCount = 0;
	/**
	 * Both toggles hold the state their button shows; they start true to match the FriendInfo
	 * defaults (selected true, calendarType 1).
	 */
	private boolean allSelected = true;
	private boolean allNormal = true;
	/**
	 * Starts true and is cleared after the first error toast, so later failures in the same screen
	 * stay silent.
	 */
	private boolean errorShown = true;

	/**
	 * Message codes: 0 shows loading, 1 means the list is ready, 2 means the import finished, 3
	 * shows the error toast, 5 hides loading and reveals the bottom bar before that toast, 6 hides
	 * loading, and 4 is ignored.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				loadingView.setVisibility(View.VISIBLE);
				break;
			case 1:
				if (loadingView.getVisibility() == View.VISIBLE) {
					loadingView.setVisibility(View.INVISIBLE);
				}
				if(friendAdapter == null){
					friendAdapter = new FriendAdapter();
					listView.setAdapter(friendAdapter);
				}else{
					friendAdapter.notifyDataSetChanged();
				}
				bottomLayout.setVisibility(View.VISIBLE);
				loaded = true;
				// Counts reset to the full list because every FriendInfo starts selected.
				totalCount = friends.size();
				selectedCount = totalCount;
				break;
			case 2:
				CommonUtils.showToast(getApplicationContext(), getString(R.string.import_birthday_success));
				RefreshManager.getInstance(getApplicationContext()).updateNotice(-1, 5, 2, 1003);
				finish();
				break;
			case 5:
				if (loadingView.getVisibility() == View.VISIBLE) {
					loadingView.setVisibility(View.INVISIBLE);
				}
				bottomLayout.setVisibility(View.VISIBLE);
				// falls through to show the error message
			case 3:
				if (!isFinishing()) {
					if(errorShown){
						CommonUtils.showToast(getApplicationContext(), getString(R.string.import_excption));
					}
					errorShown = false;
				}
				break;
			case 4:
				break;
			case 6:
				// Case 6 has no break, but default only breaks, so nothing more runs.
				loadingView.setVisibility(View.GONE);
			default:
				break;
			}
		};
	};

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_renren_birth);
    	nongLiManager = new CnNongLiManager();
		
		friendIds = new ArrayList<String>();
		httpManager = HttpManager.getInstance();
    	
		initViews();
		applyTheme(rootLayout);
		
		loadFriends();
	}
	
	/**
	 * Posts one friend-list page request capped at 500 ids and returns the raw body, which callers
	 * test for emptiness or the substring error.
	 */
	private String fetchFriendPage(int page){
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("access_token",accessToken);
		params.put("userId",userId);
		params.put("pageSize", "500");
		params.put("pageNumber", page+"");
		
		return httpManager.postParams(friendListUrl, params);
	}
	
	/**
	 * Appends a page's ids to friendIds, then fetches the next page and recurses, one stack frame
	 * per page. An empty page ends paging and starts the detail requests. A failed later page
	 * shows the error toast but still imports the ids already collected. Malformed JSON sends 5,
	 * and no detail request or message 1 follows.
	 */
	private void collectFriendIds(String result){
		try {
			JSONArray response_array = new JSONObject(result).getJSONArray("response");
			int count = response_array.length();
			if(count==0){
				fetchFriendDetailsInBatches(friendIds);
				return;
			}
			for (int i = 0; i < count; i++) {
				friendIds.add(response_array.getString(i));
			}
			result = fetchFriendPage(++pageNumber);
			if(TextUtils.isEmpty(result)||result.indexOf("error")>=0){
				handler.sendEmptyMessage(3);
				fetchFriendDetailsInBatches(friendIds);
				return;
			}
			collectFriendIds(result);
		} catch (JSONException e) {
			handler.sendEmptyMessage(5);
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests details for a comma-separated id string and appends one FriendInfo per parsed user
	 * to friends. Name and avatar, the first avatar entry's url, are optional. A friend is skipped
	 * when basicInformation is the text null, when the birthday lacks a nonzero year, month or
	 * day, or when the year part contains 后. Friends with no basicInformation or an empty birthday
	 * are kept with birthDay 0, which the import later ignores.
	 */
	private void fetchFriendDetails(String ids, String access_token){
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("access_token",access_token);
		params.put("userIds",ids);
		String result = httpManager.postParams(userBatchUrl, params);
		if(!TextUtils.isEmpty(result)){
			try {
				JSONArray response_array = new JSONObject(result).getJSONArray("response");
				for (int i = 0, c=response_array.length(); i < c; i++) {
					JSONObject one_friend = response_array.getJSONObject(i);
					
					FriendInfo info = new FriendInfo();
					info.name = one_friend.has("name")?one_friend.getString("name"):"";
					if(one_friend.has("avatar")){
						info.avatarUrl = one_friend.getJSONArray("avatar").getJSONObject(0).get("url").toString();
					}
					
					if (one_friend.has("basicInformation")) {
						String birthdayInfo = one_friend.optString("basicInformation");

						if("null".equals(birthdayInfo))
							continue;
						
						JSONObject objBirthday = new JSONObject(birthdayInfo);
						if (objBirthday != null && objBirthday.has("birthday")) {
							info.birthday = objBirthday.optString("birthday");
							if (!info.birthday.equals("")) {
								// Example: 1990-05-17 splits into year 1990, month 5 and day 17.
								String[] birthdayParts = info.birthday.split("-");

								if (birthdayParts.length > 0) {
									if (birthdayParts[0].indexOf("后") < 0) {
										int year = 0, month = 0, date = 0;
										try {
											year = !TextUtils.isEmpty(birthdayParts[0]) ? Integer.valueOf(birthdayParts[0]) : 0;
											month = !TextUtils.isEmpty(birthdayParts[1]) ? Integer.valueOf(birthdayParts[1]) : 0;
											date = !TextUtils.isEmpty(birthdayParts[2]) ? Integer.valueOf(birthdayParts[2]) : 0;
										} catch (RuntimeException e) {
											// A missing or non-numeric part leaves a zero, which drops the user.
										}
										if(year==0||month==0||date==0){
											continue;
										}
										info.birthYear = year;
										info.birthMonth = month;
										info.birthDay = date;
									} else {
										info = null;
									}
								}
							}
						}
					}
					
					if(info != null) {
						friends.add(info);
					}
				}
			} catch (JSONException e) {
				// A parse error drops the rest of this batch only; the caller still sends message
				// 1 afterwards.
				handler.sendEmptyMessage(3);
				e.printStackTrace();
				return;
			}
		}else{
			handler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * Splits ids into requests of 49; fewer than 49 ids go as one joined string. Example: 120 ids
	 * give batches 2, so two requests of 49 and a third of the remaining 22. Batched strings keep
	 * a trailing comma, while the single-request path has none. Message 1 is sent even with no
	 * ids, so the list always appears.
	 */
	private void fetchFriendDetailsInBatches(ArrayList<String> pendingIds){
		if(pendingIds.size()!=0){
			int batches = pendingIds.size()/49;
			if(batches==0){
				fetchFriendDetails(TextUtils.join(",", pendingIds),accessToken);
			}else{
				int id_count = 0;
				String ids = "";
				for (int batch = 1; batch <= batches; batch++) {
					ids = "";
					id_count = 0;
					// Removing the head each time consumes pendingIds, so the next batch starts
					// where this one ended.
					while(id_count<49){
						ids += pendingIds.get(0)+",";
						pendingIds.remove(0);
						id_count++;
					}
					fetchFriendDetails(ids,accessToken);
				}
				if(pendingIds.size()>0){
					ids = "";
					int remaining = pendingIds.size();
					for (int i = 0; i < remaining; i++) {
						ids += pendingIds.get(0)+",";
						pendingIds.remove(0);
					}
					fetchFriendDetails(ids,accessToken);
				}
			}
		}
		handler.sendEmptyMessage(1);
	}
	
	private void initViews(){
		rootLayout = (RelativeLayout)findViewById(R.id.LinearLayout_bg);
		bottomLayout = (LinearLayout)findViewById(R.id.ll_bottom);
		listView = (ListView)findViewById(R.id.listView1);
		loadingView = (LoadingView)findViewById(R.id.pb_loading);
		backButton = (Button)findViewById(R.id.button_back);
		backButton.setOnClickListener(this);
		saveButton = (Button)findViewById(R.id.Button_save);
		saveButton.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
				// Taps are ignored while the loading view is visible.
				if (loadingView.getVisibility() != View.VISIBLE) {
					if (friends.get(position).selected) {
						friends.get(position).selected = false;
						selectedCount --;
					} else {
						if (!friends.get(position).selected) {
							friends.get(position).selected = true;
							selectedCount++;
						}
					}
					friendAdapter.notifyDataSetChanged();
				}
			}
		});
		
		selectedLayout = (LinearLayout)findViewById(R.id.linearLayout_selected);
		selectedLayout.setOnClickListener(this);
		selectAllIcon = (ImageView)findViewById(R.id.imageView_isSelected_all);
		allNormalText = (TextView)findViewById(R.id.textView_allNormal);
		allNormalText.setOnClickListener(this);
	}
	
	/**
	 * Runs the whole fetch on a worker thread, reading the token and user id from the preferences
	 * named by RenrenOAuth.tokenPrefsName. When either value is empty, nothing is fetched.
	 */
	private void loadFriends(){
		new Thread(){
			public void run() {
				super.run();
				handler.sendEmptyMessage(0);
				
				SharedPreferences prefs = getSharedPreferences(RenrenOAuth.tokenPrefsName, MODE_PRIVATE);
				accessToken = prefs.getString("Ren_access_token", "");
				userId = prefs.getString("Ren_user_id", "");
				if(TextUtils.isEmpty(accessToken)||TextUtils.isEmpty(userId)){
					return;
				}
				String result = fetchFriendPage(pageNumber);
				// A failed first page shows the error and stops, leaving friends empty.
				if(TextUtils.isEmpty(result)||result.indexOf("error")>=0){
					handler.sendEmptyMessage(5);
					return;
				}
				collectFriendIds(result);
			}
		}.start();
	}
	
	/**
	 * Worker that writes one event per selected friend whose birthDay is nonzero. Each friend is
	 * saved inside its own try, so one failure is printed and the loop continues, and message 2
	 * follows regardless. An empty list sends 5 instead.
	 */
	private void importBirthdays(){
		new Thread(){

			public void run() {
				if(friends.size()<1){
					handler.sendEmptyMessage(5);
					return;
				}
				CalendarDbManager dbManager = CalendarDbManager.getInstance(getApplicationContext());
				for (int i = 0, c=friends.size(); i < c; i++) {
					try {
						FriendInfo info = friends.get(i);
						if(info.selected && info.birthDay != 0){
							FestivalTableDataBean bean = new FestivalTableDataBean();
							// Type 0, displayed with the lunar formatter, stores isNormal 0 and
							// clamps the day to CnNongLiManager.monthDays for that year and month,
							// so day 30 in a 29-day month becomes 29. Type 1 stores the date
							// unchanged.
							if(info.calendarType == 0){
								bean.isNormal = 0;
								bean.syear = info.birthYear;
								bean.smonth = info.birthMonth;
								if (bean.syear == 0) {
									bean.sdate = info.birthDay > 30 ? 30: info.birthDay;
								} else {
									int monthDays = new CnNongLiManager().monthDays(bean.syear , bean.smonth);
									bean.sdate = info.birthDay <= monthDays ? info.birthDay : monthDays;
								}
							}else if (info.calendarType == 1) {
								bean.isNormal = 1;
								bean.syear = info.birthYear;
								bean.smonth = info.birthMonth;
								bean.sdate = info.birthDay;
							}
							// The n fields mirror the s fields, and the event is set for 10:00.
							bean.nyear = bean.syear;
							bean.nmonth = bean.smonth;
							bean.ndate = bean.sdate;
							bean.shour = 10;
							bean.sminute = 0;
							bean.nhour = bean.shour;
							bean.nminute = bean.sminute;
							
							DataFestival4BirBean festivalBean = new DataFestival4BirBean();
							festivalBean.peoples.name = info.name;
							festivalBean.peoples.icon = info.avatarUrl;
							bean.title = info.name;
							bean.isRing = 2;
							bean.cycle = 1;
							bean.lineType = 2;
							bean.sub_catid = 1003;
							
							Calendar cal = Calendar.getInstance();
							// Calendar months are zero-based, hence smonth - 1; the stored numbers
							// are passed as given for either type.
							cal.set(bean.syear, bean.smonth - 1, bean.sdate, bean.shour, bean.sminute);
							bean.time = cal.getTimeInMillis();
							bean.update_time = System.currentTimeMillis();
							
							bean.birthdayBean = festivalBean;
							bean.data = bean.getFestivalDataStr();
							// A match on title and date turns this into an update of the existing
							// row, taking its id from column 0 with flag 6; otherwise flag 5 marks
							// an insert.
							Cursor cursor = dbManager.queryEventsByTitleDate(bean);
							if (cursor != null && cursor.moveToFirst()) { // 有重复的生日事件，标记更新
								bean.id = cursor.getInt(0);
								bean.flag = 6;
							} else { // 无重复生日事件，标记添加
								bean.flag = 5;
							}
							if (cursor != null) {
								cursor.close();
							}

							// An id set from the cursor routes the bean to updateEvent; otherwise
							// it goes to insertEvent.
							if (bean.id != -1) { // 数据库中存在对应的生日事件，更新
								dbManager.updateEvent(bean);

							} else { // 数据库中不存在对应的生日事件，添加
								dbManager.insertEvent(bean);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				handler.sendEmptyMessage(2);
			};
		}.start();
	}
	
	/**
	 * Per-friend row state. Birth fields stay 0 when no usable birthday was parsed, and
	 * calendarType 1 shows as yyyy-MM-dd while 0 uses the lunar formatter.
	 */
	class FriendInfo{
		public String friendId = "";
		public String name = "";
		public String birthday = "";
		public String avatarUrl = "";
		public boolean selected = true;
		int birthYear;
		int birthMonth;
		int birthDay;
		int calendarType = 1;
		public Bitmap avatarBitmap;
	}
	
	/**
	 * Binds the friends rows, storing a ViewHolder in each recycled row's tag.
	 */
	class FriendAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		ViewHolder holder;
		ImageLoader imageLoader;
		
		@Override
		public int getCount() {
			return friends.size();
		}

		@Override
		public Object getItem(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				inflater = LayoutInflater.from(ImportRenrenBirthActivity.this);
				convertView = inflater.inflate(R.layout.import_renren_birthday_activity_item, null);
				holder = new ViewHolder();
				holder.avatarView = (ImageView)convertView.findViewById(R.id.imageView1);
				holder.checkView = (ImageView)convertView.findViewById(R.id.imageView2);
				holder.nameView = (TextView)convertView.findViewById(R.id.textView1);
				holder.birthdayView = (TextView)convertView.findViewById(R.id.textView2);
				holder.typeView = (TextView)convertView.findViewById(R.id.textView3);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			final FriendInfo info = friends.get(position);
			holder.nameView.setText(info.name);
			if (info.calendarType == 0) {
				holder.birthdayView.setText(CommonUtils.formatLunarDate(info.birthYear, info.birthMonth, info.birthDay, getApplicationContext()));
			} else if (info.calendarType == 1) {
				holder.birthdayView.setText(info.birthYear + "-" + CommonUtils.formatTwoDigits(info.birthMonth) + "-" + CommonUtils.formatTwoDigits(info.birthDay));
			}
			// Tagging the avatar view with its URL lets the async callback find the row still
			// showing this friend; a recycled row carries a different tag, so findViewWithTag
			// misses it.
			holder.avatarView.setTag(info.avatarUrl);
			if(info.avatarBitmap==null&&!info.avatarUrl.equals("")){
				if(imageLoader==null)
					imageLoader = new ImageLoader(AppConstants.iconDir);
				// A null return shows the default image until the callback stores the bitmap on
				// the friend and sets it.
				info.avatarBitmap = imageLoader.loadBitmap(info.avatarUrl, new ImageLoader.BitmapCallback() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, String url) {
						info.avatarBitmap = bitmap;
						ImageView imageView = (ImageView)listView.findViewWithTag(url);
						if(imageView!=null)
							imageView.setImageBitmap(info.avatarBitmap);
					}
				});
				if(info.avatarBitmap==null){
					holder.avatarView.setImageResource(R.drawable.person_default);
				}else{
					holder.avatarView.setImageBitmap(info.avatarBitmap);
				}
			}else if(info.avatarBitmap!=null){
				holder.avatarView.setImageBitmap(info.avatarBitmap);
			}else{
				holder.avatarView.setImageResource(R.drawable.person_default);
			}
			holder.checkView.setImageResource(info.selected?R.drawable.check_box_sel:R.drawable.check_box_bg);
			holder.typeView.setBackgroundResource(info.calendarType == 1 ? R.drawable.btn_gl_on : R.drawable.btn_nl_off);
			holder.typeView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles only this row's type between 1 and 0 and redraws; the all-type
					// button keeps its state.
					info.calendarType = info.calendarType == 1 ? 0 : 1;
					friendAdapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
	
	class ViewHolder{
		ImageView avatarView;
		ImageView checkView;
		TextView nameView;
		TextView birthdayView;
		TextView typeView;
	}
	
	/**
	 * Back always finishes; the other controls work only once loaded is set. Select-all and
	 * all-type send 0 and then 6 to flash the loading view around the change. Save returns early,
	 * so loading stays visible until the import ends with message 2 or 5.
	 */
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (loaded) {
			if (v == selectedLayout) {
				handler.sendEmptyMessage(0);
				if (allSelected) {
					allSelected = false;
					for (FriendInfo info : friends) {
						info.selected = false;
					}
					selectedCount = 0;
					selectAllIcon.setImageResource(R.drawable.check_box_bg);
				} else {
					allSelected = true;
					for (FriendInfo info : friends) {
						info.selected = true;
					}
					selectedCount = friends.size();
					selectAllIcon.setImageResource(R.drawable.check_box_sel);
				}
				friendAdapter.notifyDataSetChanged();
			} else if (v == saveButton) {
				loadingView.setVisibility(View.VISIBLE);
				importBirthdays();
				return;
			} else if (v == allNormalText) {
				handler.sendEmptyMessage(0);
				if (allNormal) {
					allNormal = false;
					allNormalText.setBackgroundResource(R.drawable.btn_nl_off);
					int len = friends.size();
					for (int i = 0; i < len; i++) {
						friends.get(i).calendarType = 0;
					}
					if(friendAdapter != null){
						friendAdapter.notifyDataSetChanged();
					}else{
						friendAdapter = new FriendAdapter();
						listView.setAdapter(friendAdapter);
					}
				} else {
					allNormal = true;
					allNormalText.setBackgroundResource(R.drawable.btn_gl_on);
					int len = friends.size();
					for (int i = 0; i < len; i++) {
						friends.get(i).calendarType = 1;
					}
					if(friendAdapter != null){
						friendAdapter.notifyDataSetChanged();
					}else{
						friendAdapter = new FriendAdapter();
						listView.setAdapter(friendAdapter);
					}
				}
			} else {
				return;
			}
			handler.sendEmptyMessage(6);
		}
	}
}
