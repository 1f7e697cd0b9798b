/*
 * Shows a game list whose header is an auto-scrolling banner, filled from a layout JSON and
 * extended page by page. loadGames parses the first response on a worker thread into the pending
 * lists and posts MSG_REFRESH, and loadPage fetches a later page and posts MSG_APPEND. The handler
 * then moves pending items into the shown lists, rebuilds or refreshes the two-column adapter, and
 * adds or removes the header and the loading footer. The scroll listener calls loadPage when the
 * end of the list comes into view, and the loading flag keeps a second request from starting while
 * one is still running. Banner and row views send 0, 1 or 2 through addAdUGC when shown or
 * clicked, and exposedIds limits the row report with code 0 to one per game id until onPause or
 * refresh clears it.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.GamesBean;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.SelectableAdapter;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import jallalor.mobi.market.download.DownloadMarketService;


public class GameCenterView {
	private Activity activity;
	private PeacockManager peacockManager = null;
	/**
	 * Set true as soon as loadGames is called and reset to false when its JSON is null or parsing
	 * throws.
	 */
	private boolean dataLoaded = false;

	private ArrayList<GamesBean> bannerGames = new ArrayList<GamesBean>();
	/**
	 * Written by worker threads and copied into bannerGames on the handler thread, so the adapter
	 * and banner only read the shown list.
	 */
	private ArrayList<GamesBean> pendingBannerGames = new ArrayList<GamesBean>();
	private String bannerKey = "choice_banner";

	// 游戏推荐
	private int currentPage = 0;
	/**
	 * currentPage and totalPage come from the "page" and "total_page" fields of the list block.
	 * The footer stays, and more pages load, only while currentPage < totalPage.
	 */
	private int totalPage = 1;
	private ArrayList<GamesBean> listGames = new ArrayList<GamesBean>();
	private ArrayList<GamesBean> pendingListGames = new ArrayList<GamesBean>();
	private String listKey = "choice_list";

	private View rootView;
	private ListView listView;
	private GameAdapter adapter;

	private View headerView;

	private ViewGroup container;

	private BannerAppsView bannerView;
	private LinearLayout indicatorLayout;
	private View footerView;
	/**
	 * True from the start of a load until the handler has applied its result or the worker has
	 * failed. It stops the scroll listener from starting a second loadPage.
	 */
	private boolean loading = false;

	private int lastVisibleIndex = 0;
	/**
	 * Loads the next page once scrolling stops and the end of the list is visible.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				if (adapter != null) {
					// lastVisibleIndex counts header and footer positions, but getCount counts
					// only rows. With a header and 3 rows, the last row is position 3 and 3 >= 3
					// starts a load. Without a header, only the footer at position 3 reaches the
					// count.
					if (lastVisibleIndex >= adapter.getCount()) {
						if (!loading && currentPage < totalPage) {
							loadPage(currentPage + 1);
						}
					}
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Recorded on every scroll so that the idle state can test it later.
			lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		}
	};

	private final int MSG_REFRESH = 0;
	private final int MSG_APPEND = 1;
	/**
	 * Created without a looper, so it runs messages on the thread that built this view. The
	 * pending lists and counters are applied there, after the workers have filled them.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH:{
				refreshBanner();

				// 游戏推荐
				listGames.clear();
				listGames.addAll(pendingListGames);
				pendingListGames.clear();

				// Only one header view is ever added. It stays while banners exist and is taken
				// out when the banner list is empty.
				int count = listView.getHeaderViewsCount();
				if (bannerGames.size() > 0) {
					if (count<1) {
						listView.addHeaderView(headerView);
					}
				} else {
					if (count>0) {
						listView.removeHeaderView(headerView);
					}
				}

				// A new adapter replaces the old one on every full refresh, so the scroll listener
				// and onResume always use the current adapter.
				adapter = new GameAdapter();
				listView.setAdapter(adapter);
				// If the response had no list block, both counters are 0, so 0 < 0 is false and
				// the footer is removed.
				if(currentPage<totalPage){
					if(listView.getFooterViewsCount()<1){
						listView.addFooterView(footerView);
					}
				}else{
					if(listView.getFooterViewsCount()>0){
						listView.removeFooterView(footerView);
					}
				}
				}break;
			case MSG_APPEND:{
				listGames.addAll(pendingListGames);
				pendingListGames.clear();
				// Appending reuses the existing adapter, so MSG_REFRESH must have run first or
				// adapter is still null here.
				adapter.notifyDataSetChanged();
				
				if(currentPage<totalPage){
					if(listView.getFooterViewsCount()<1){
						listView.addFooterView(footerView);
					}
				}else{
					if(listView.getFooterViewsCount()>0){
						listView.removeFooterView(footerView);
					}
				}
				}break;
			default:
				// Unknown messages return early and leave the loading flag unchanged.
				return;
			}
			loading = false;
		}

	};

	private ExecutorService executor;

	public GameCenterView(Activity activity, PeacockManager peacockManager,
			ViewGroup container) {

		this.activity = activity;
		this.peacockManager = peacockManager;
		this.container = container;
		// One worker thread, handed to the banner view with every new banner list.
		executor = Executors.newSingleThreadExecutor();
		initViews();
	}

	/**
	 * Reports banner code 0 only while the view is resumed, the list is scrolled to the top, and
	 * the hosting activity shows page 0. The activity must be an AppsAndGameActivity for this
	 * cast.
	 */
	private void reportBannerShown(int position) {
		if (bannerGames == null) {
			return;
		}
		if(position>=bannerGames.size()){
			return;
		}
		if (resumed && isListAtTop() && ((AppsAndGameActivity)activity).getCurrentPage() == 0 ) {
			peacockManager.addAdUGC(activity.getApplicationContext(), bannerGames
					.get(position).id, 0, null);
		}
	}

	private void initViews() {
		rootView = LayoutInflater.from(activity).inflate(
				R.layout.gamecenter_jingxuan_view, null);
		listView = (ListView) rootView.findViewById(R.id.listView1);

		headerView = LayoutInflater.from(activity.getApplicationContext())
				.inflate(R.layout.adapter_header_appsandgamesview, null);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, (activity.getResources().getDisplayMetrics().widthPixels / 2));
		headerView.setLayoutParams(params);
		bannerView = (BannerAppsView) headerView.findViewById(R.id.apps_banner);
		indicatorLayout = (LinearLayout) headerView
				.findViewById(R.id.apps_indicator);
		bannerView.showBlankPage();
		bannerView.setADLongTime(6000);
		// The container and the list are passed to the banner view along with its own settings.
		bannerView.setLinkedViews(container, listView);
		bannerView.setIndicatorListener(new BannerAppsView.IndicatorListener() {

			@Override
			public void onPageShown(int index) {
				int len = bannerGames.size();
				// The banner view can report a page that the shown list no longer holds, for
				// example right after a refresh, and such a page is ignored.
				if (index >= len) {
					return;
				}
				for (int i = 0; i < len; i++) {
					ImageView dot = (ImageView) indicatorLayout.getChildAt(i);
					// There may be fewer dots than banners. A single banner gets no dots at all,
					// so the loop stops at the first missing child.
					if (dot == null) {
						break;
					}
					dot.setImageResource(i == index ? R.drawable.banner_point_g_sel
							: R.drawable.banner_point_g_bg);
				}
				reportBannerShown(index);
			}

			@Override
			public void onPageClicked(int index) {
				// 点击banner
				if(index>=bannerGames.size()){
					return;
				}
				String url = bannerGames.get(index).actionUrl.trim();
				// Code 1 is sent for every click. Code 2 is sent only when a web page is opened
				// while the network is connected.
				peacockManager.addAdUGC(activity.getApplicationContext(), bannerGames
						.get(index).id, 1, null);
				// A non-empty URL that does not end in ".apk" opens in the web view. Anything else
				// opens the detail screen with the serialized bean.
				if (!TextUtils.isEmpty(url) && !url.endsWith(".apk")) {
					Intent intent = new Intent(activity, WebViewActivity.class);
					intent.putExtra("webUrl", url);
					intent.putExtra("isNeedHandleUrl", false);
					intent.putExtra("requireUserid", 0);
					activity.startActivity(intent);
					if (HttpManager.isNetworkConnected(activity.getApplicationContext())) {
						peacockManager.addAdUGC(activity.getApplicationContext(),
								bannerGames.get(index).id, 2, null);
					} 
				}else{
					Intent intent = new Intent(activity,
							AppsGamesDetailActivity.class);
					intent.putExtra("AppsGamesData", bannerGames.get(index)
						.beanToString());
						activity.startActivity(intent);

				}
			}
		});

		// The header and footer are added before any adapter is set. Later refreshes check the
		// header and footer counts, so neither is added twice.
		listView.addHeaderView(headerView);

		footerView = new LoadingViewBottom(activity);
		footerView.setVisibility(View.VISIBLE);
		listView.addFooterView(footerView);

		listView.setOnScrollListener(scrollListener);
	}

	/**
	 * Returns true when the activity is finishing or the list is missing, so banner reporting is
	 * not blocked in those cases.
	 */
	private boolean isListAtTop() {
		if (activity.isFinishing()) {
			return true;
		}
		if (listView == null) {
			return true;
		}

		int top = listView.getFirstVisiblePosition();
		if (top == 0) {
			return true;
		} else {
			return false;
		}
	}

	public View getRootView() {
		return rootView;
	}

	/**
	 * Sets loading on the caller's thread before the worker starts, so a second idle scroll event
	 * cannot request the same page. Only the block whose key equals listKey is read. A failure
	 * clears loading, and no message is sent then.
	 */
	public void loadPage(final int page) {
		loading = true;
		new Thread() {
			public void run() {
				try {
					String response = peacockManager.getGameCenterDataByPage(
							listKey, "" + page);

					JSONObject obj = new JSONObject(response);

					// new JSONObject either returns an object or throws, and the throw is handled
					// by the catch below.
					if (obj == null) {
						return;
					}
					if (obj.has("data")) {
						JSONObject data = obj.getJSONObject("data");
						if (data.has("layout")) {
							JSONArray layouts = data.getJSONArray("layout");
							int len = layouts.length();
							for (int i = 0; i < len; i++) {
								JSONObject item = layouts.getJSONObject(i);
								if (item.has("key")
										&& item.getString("key")
												.equals(listKey)) {

									// 游戏推荐
									if (item.has("ads")) {
										JSONArray array = item
												.getJSONArray("ads");
										int size = array.length();
										for (int j = 0; j < size; j++) {
											GamesBean bean = new GamesBean();
											bean.parserTheJsonResult(activity,
													array.getJSONObject(j));
											pendingListGames.add(bean);
										}
									}

									if (item.has("total_page")) {
										totalPage = item.getInt("total_page");
									}
									if (item.has("page")) {
										currentPage = item.getInt("page");
									}

								}
							}
						}
					}
					// Sent even when the response held no matching block. The handler then only
					// rechecks the footer and clears loading.
					handler.sendEmptyMessage(MSG_APPEND);
				} catch (Exception e) {
					e.printStackTrace();
					loading = false;
				}
			}
		}.start();
	}
	/**
	 * Parses a complete response into the pending banner and list items and then posts
	 * MSG_REFRESH. The counters are reset to 0 only when the response has "data", and blocks with
	 * any other key are skipped.
	 */
	public void loadGames(final JSONObject json) {
		dataLoaded = true;

		new Thread() {
			public void run() {
				loading = true;
				try {
					if (json == null) {
						loading = false;
						dataLoaded = false;
						return;
					}
					if (json.has("data")) {
						// Pending lists are emptied first, so parsing twice in a row replaces the
						// earlier result instead of adding to it.
						pendingBannerGames.clear();
						pendingListGames.clear();
						totalPage = 0;
						currentPage = 0;
						JSONObject data = json.getJSONObject("data");
						if (data.has("layout")) {
							JSONArray layouts = data.getJSONArray("layout");
							int len = layouts.length();
							for (int i = 0; i < len; i++) {
								JSONObject item = layouts.getJSONObject(i);
								if (item.has("key")) {
									String key = item.getString("key");

									if (key.equals(bannerKey)) {
										// 轮播图
										if (item.has("ads")) {
											JSONArray array = item
													.getJSONArray("ads");
											int size = array.length();
											for (int j = 0; j < size; j++) {
												GamesBean bean = new GamesBean();
												bean.parserTheJsonResult(
														activity,
														array.getJSONObject(j));
												pendingBannerGames.add(bean);
											}
										}
									} else if (key.equals(listKey)) {
										// 游戏推荐
										if (item.has("ads")) {
											JSONArray array = item
													.getJSONArray("ads");
											int size = array.length();
											for (int j = 0; j < size; j++) {
												GamesBean bean = new GamesBean();
												bean.parserTheJsonResult(
														activity,
														array.getJSONObject(j));
												pendingListGames.add(bean);
											}
										}

										if (item.has("total_page")) {
											totalPage = item.getInt("total_page");
										}
										if (item.has("page")) {
											currentPage = item.getInt("page");
										}

									}
								}
							}
						}
					}
					handler.sendEmptyMessage(MSG_REFRESH);
				} catch (Exception e) {
					e.printStackTrace();
					loading = false;
					dataLoaded = false;
				}
			}
		}.start();

	}

	public boolean isDataLoaded() {
		return dataLoaded;
	}

	/**
	 * Must run on the handler thread, because it rebuilds the indicator views. With one banner and
	 * an empty title, the indicator is hidden. With one titled banner, it is visible but empty.
	 * With several banners, there is one dot per banner and the first is selected.
	 */
	public void refreshBanner() {
		// Pending banners replace the shown list here on the handler thread, and the pending list
		// is emptied.
		bannerGames.clear();
		bannerGames.addAll(pendingBannerGames);
		pendingBannerGames.clear();

		bannerView.setBanners(bannerGames, executor);

		indicatorLayout.setVisibility(View.VISIBLE);
		int len = bannerGames.size();
		indicatorLayout.removeAllViews();
		if(len==1){
			if(TextUtils.isEmpty(bannerGames.get(0).title)){
				indicatorLayout.setVisibility(View.GONE);
			}
		}else{
			for (int i = 0; i < len; i++) {
				ImageView imageView = new ImageView(activity);
				imageView.setImageResource(i == 0 ? R.drawable.banner_point_g_sel
						: R.drawable.banner_point_g_bg);
				imageView.setPadding(2, 0, 2, 0);
				indicatorLayout.addView(imageView);
			}
		}
	}

	/**
	 * Shows two games per row. Row position p uses games 2p and 2p+1.
	 */
	class GameAdapter extends SelectableAdapter {

		private final int columnCount = 2; // 列数
		private ViewHolder holder;

		/**
		 * Null observers are ignored instead of being passed to the superclass.
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public int getCount() {
			// Rounds up to whole rows, so 5 games give 2 rows plus 1, which is 3 rows.
			int rowCount = 0;
			int count = listGames.size();
			rowCount = count / 2;
			if (count % 2 != 0) {
				rowCount++;
			}
			return rowCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(
						activity.getApplicationContext()).inflate(
						R.layout.gamecenter_jingxuan_item, null);
				// 第一个绑定
				holder.icon1 = (ETNetworkImageView) convertView
						.findViewById(R.id.appicon1);
				holder.title1 = (TextView) convertView.findViewById(R.id.apptitle1);
				holder.install1 = (Button) convertView.findViewById(R.id.appinstall1);
				holder.size1 = (TextView) convertView.findViewById(R.id.appsize1);
				holder.people1 = (TextView) convertView.findViewById(R.id.apppeople1);
				holder.layout1 = (RelativeLayout) convertView
						.findViewById(R.id.relativeLayout1);
				// 第二个绑定
				holder.icon2 = (ETNetworkImageView) convertView
						.findViewById(R.id.appicon2);
				holder.title2 = (TextView) convertView.findViewById(R.id.apptitle2);
				holder.install2 = (Button) convertView.findViewById(R.id.appinstall2);
				holder.size2 = (TextView) convertView.findViewById(R.id.appsize2);
				holder.people2 = (TextView) convertView.findViewById(R.id.apppeople2);
				holder.layout2 = (RelativeLayout) convertView
						.findViewById(R.id.relativeLayout2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// For the last row of 5 games, index1 is 4 and index2 is 5. The second cell is then
			// hidden by bindItem.
			int index1 = position * columnCount;
			int index2 = index1 + 1;

			bindItem(index1, holder.layout1, holder.icon1, holder.title1,
					holder.size1, holder.people1, holder.install1);

			bindItem(index2, holder.layout2, holder.icon2, holder.title2,
					holder.size2, holder.people2, holder.install2);

			return convertView;
		}

		@SuppressWarnings("deprecation")
		private void bindItem(int index, final RelativeLayout layout,
				ETNetworkImageView icon, TextView title, TextView size,
				TextView people, Button button) {

			// Cells past the end are made INVISIBLE rather than GONE, so the first cell keeps its
			// place in the row.
			if (index < listGames.size()) {
				layout.setVisibility(View.VISIBLE);
				final GamesBean game = listGames.get(index);

				icon.loadImage(game.icon, -1);
				title.setText(game.title);
				size.setText(game.size);
				people.setText(game.desc);

				// Starts as true and becomes false when there is no launch intent, or when the
				// installed versionCode is below game.vercode. If reading the package info throws,
				// the game still counts as installed and current.
				boolean isInstalledAndCurrent = true;
				// 判断是否安装及安装版本是否最新，是否可点击
				final Intent intent = activity.getPackageManager()
						.getLaunchIntentForPackage(game.pkg);
				if (intent != null) {
					try {
						PackageInfo info = activity.getPackageManager()
								.getPackageInfo(game.pkg, 0);
						if (info.versionCode < game.vercode) {
							button.setText(activity.getApplicationContext()
									.getResources()
									.getString(R.string.apps_upgrade));
							isInstalledAndCurrent = false;
						} else {
							button.setText(activity.getApplicationContext()
									.getResources()
									.getString(R.string.apps_open));
						}
					} catch (Exception e) {
						button.setText(activity.getApplicationContext()
								.getResources()
								.getString(R.string.apps_open));
						e.printStackTrace();
					}
				} else {
					isInstalledAndCurrent = false;
					button.setText(activity.getApplicationContext()
							.getResources()
							.getString(R.string.apps_install));
				}

				// An installed, current game is launched. Otherwise a download is queued when the
				// network is connected, or a network error toast is shown. Code 1 is sent either
				// way.
				if (isInstalledAndCurrent) {
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							activity.startActivity(intent);

							peacockManager.addAdUGC(activity, game.id, 1, null);
						}
					});
				} else {
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// 申请下载
							String url = game.actionUrl;
							if (HttpManager.isNetworkConnected(activity)) {
								url = url.trim();
								DownloadMarketService.enqueueSizedTask(activity, game.id,
										"", game.title, url);

								peacockManager
										.addAdUGC(activity.getApplicationContext(), game.id, 2, null);
							} else {
								CommonUtils.showToast(activity,
										R.string.netException);
							}
							peacockManager.addAdUGC(activity, game.id, 1, null);
						}
					});
				}

				layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Uses the same web-or-detail rule as the banner click. Code 1 is sent
						// after either screen is opened.
						String url = game.actionUrl.trim();
						if (!TextUtils.isEmpty(url) && !url.endsWith(".apk")) {
							Intent intent = new Intent(activity,
									WebViewActivity.class);
							intent.putExtra("webUrl", url);
							intent.putExtra("isNeedHandleUrl", false);
							intent.putExtra("requireUserid", 0);
							activity.startActivity(intent);
							if (HttpManager
									.isNetworkConnected(activity.getApplicationContext())) {
								peacockManager
										.addAdUGC(activity.getApplicationContext(), game.id, 2, null);
							}
						} else {
							Intent intent = new Intent(activity,
									AppsGamesDetailActivity.class);
							intent.putExtra("AppsGamesData", game.beanToString());
								activity.startActivity(intent);
						}
						peacockManager.addAdUGC(activity, game.id, 1, null);
					}
				});

				// 记录item曝光
				if (exposedIds.get(game.id) == null) {
					if (((AppsAndGameActivity)activity).getCurrentPage() == 0 ) {
						peacockManager.addAdUGC(activity, game.id, 0, null);
						exposedIds.put(game.id, true);
					}
				}
			} else {
				layout.setVisibility(View.INVISIBLE);
			}

		}
	}

	class ViewHolder {

		ETNetworkImageView icon1;
		TextView title1;
		Button install1;
		TextView size1;
		TextView people1;
		RelativeLayout layout1;

		ETNetworkImageView icon2;
		TextView title2;
		Button install2;
		TextView size2;
		TextView people2;
		RelativeLayout layout2;
	}

	/**
	 * Keyed by game id. It is cleared by onPause and refresh, so the same games report again the
	 * next time they are bound.
	 */
	private HashMap<Integer, Boolean> exposedIds = new HashMap<Integer, Boolean>();

	/**
	 * Starts true, so banner reports work before the first onResume.
	 */
	private boolean resumed = true;

	/**
	 * Restarts banner scrolling and rebinds the visible rows. After onPause has cleared
	 * exposedIds, those rows report exposure again.
	 */
	public void onResume() {
		resumed = true;
		if(bannerView!=null){
			bannerView.startAutoScroll();
		}
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Stops banner scrolling, blocks banner reports through the resumed flag, clears the exposure
	 * record, and forwards the pause to the manager.
	 */
	public void onPause() {
		resumed = false;
		if(bannerView!=null){
			bannerView.stopAutoScroll();
		}
		exposedIds.clear();
		if(peacockManager != null){
			peacockManager.onPause();
		}
	}
	
	/**
	 * Does nothing until the first MSG_REFRESH has created an adapter. After that, it clears
	 * exposure and rebinds the visible rows.
	 */
	public void refresh(){
		if(adapter!=null){
			exposedIds.clear();
			adapter.notifyDataSetChanged();
		}
	}
}
