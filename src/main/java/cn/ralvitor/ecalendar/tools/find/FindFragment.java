/*
 * Builds a discovery tab with four parts: a user header (avatar, nickname, unsynced-event badge),
 * fixed entries that open skin, almanac, tools and settings screens, and a list of ad rows taken
 * from the MoreToolsPage given to attach. attach inflates the layout. Once the page data is
 * loaded, either at that moment or later through MainActivity's data-load callback, initViews
 * wires the widgets and then refreshAdViews fills the ad list; initViews must run first because
 * refreshAdViews writes into adContainer. A worker thread fetches UGC counts and hands them to
 * messageHandler, which stores them and recounts unsynced events on the handler's thread. EventBus
 * events set needsRefresh, and a pause/resume snapshot of the user data decides whether the header
 * is redrawn.
 */
package cn.ralvitor.ecalendar.tools.find;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.bean.AdDex24ListBean;
import cn.ralvitor.ecalendar.bean.SynUGCBean;
import cn.ralvitor.ecalendar.model.ItemData;
import cn.ralvitor.ecalendar.model.Marker;
import cn.ralvitor.ecalendar.common.AdEventTracker;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.LoginGuide;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.advert.AdTimeCache;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.settings.AppsAndGameActivity;
import cn.ralvitor.ecalendar.settings.SettingsActivity;
import cn.ralvitor.ecalendar.settings.ToolsActivity;
import cn.ralvitor.ecalendar.settings.skin.DiySkinActivity;
import cn.ralvitor.ecalendar.sync.ManagerLoginUserActivity;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.UserInfoPrefs;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacActivity;
import cn.ralvitor.eloader.image.ETImageView;
import cn.psea.sdk.ADEventBean;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;
import de.greenrobot.event.EventBus;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class FindFragment extends BaseFragment implements View.OnClickListener {

	private View rootView;
	private PullToRefreshRelativeLayout refreshLayout;
	private ScrollView scrollView;
	private RelativeLayout personCenterLayout;
	private RelativeLayout skinLayout;
	private RelativeLayout almanacLayout;
	private RelativeLayout settingsLayout;
	private RelativeLayout moreToolsLayout;
	private LinearLayout adContainer;

	private MainActivity mainActivity;
	private ETNetworkImageView avatarView;
	private TextView nickView;
	private TextView messageNumView;
	private LoginGuide loginGuide;
	private UserInfoPrefs userProfile;
	private SyncSettings userManager;
	private CalendarPreferences messageStore;

	private PeacockManager peacockManager;

	private MoreToolsPage pageData;
	private CalendarDbManager messageManager;
	/**
	 * Set through setRefreshCallback. When it is null, a pull-to-refresh by a logged-in user only
	 * collapses the header instead of starting a sync.
	 */
	private MainActivity.MainPageListener refreshCallback = null;
	private SynUGCBean ugcData;
	private AdDex24ListBean adData = null;
	/**
	 * wasPaused and the three last* strings are a snapshot taken in onPause and compared in
	 * onResume. The empty defaults only matter once wasPaused is true, and by then onPause has
	 * overwritten them.
	 */
	private boolean wasPaused = false;
	private String lastIconUrl = "";
	private String lastNickname = "";
	private String lastSyncId = "";
	/**
	 * Message codes for messageHandler, sent by fetchUgcData. The badge count travels under the
	 * separate code 1000.
	 */
	public final int syncFailMsg = 17;
	public final int syncOkMsg = 18;
	/**
	 * Starts true, so the first onResume launches a background UGC fetch. EventBus events set it
	 * again for the next resume.
	 */
	public boolean needsRefresh = true;
	/**
	 * Gates the badge update in messageHandler, so counts that arrive while paused are dropped.
	 */
	private boolean resumed = true;
	private boolean viewsInitialized = false;

	/**
	 * Rebuilds every ad row from pageData on each call. It clears the container, then inflates one
	 * row per bean. Each row is tagged with its list index, which onClick uses to look the bean up
	 * in adData again. It also replaces messageManager with the page's manager. A null or empty
	 * list hides the container.
	 */
	public void refreshAdViews() {
		messageManager = this.pageData.getAdManager();
		adData = pageData.getAdListBean();
		adContainer.removeAllViews();
		if (adData != null && adData.adDex24Beans.size() > 0) {
			adContainer.setVisibility(View.VISIBLE);
			int i = 0;
			for (AdDex24Bean adBean : adData.adDex24Beans) {
				View adView = LayoutInflater.from(mainActivity).inflate(R.layout.ad_dex15_addview, null);
				TextView adTitle = (TextView) adView.findViewById(R.id.tv_ad_title);
				TextView topDivider = (TextView) adView.findViewById(R.id.textView_line_1);
				ETNetworkImageView adImage = (ETNetworkImageView) adView.findViewById(R.id.imageView_icon);
				adImage.setDisplayMode(ETImageView.DisplayMode.ROUNDED);
				ImageView redPoint = (ImageView) adView.findViewById(R.id.red_point);
				ETNetworkImageView appReviewImage = (ETNetworkImageView) adView.findViewById(R.id.appreview);
				AdDex24Bean adDex24Bean = adData.adDex24Beans.get(i);
				// Only the first row hides its top divider. With three ads, rows 1 and 2 show a
				// divider and row 0 does not.
				if (i == 0) {
					topDivider.setVisibility(View.GONE);
				} else {
					topDivider.setVisibility(View.VISIBLE);
				}
				if (TextUtils.isEmpty(adDex24Bean.iconUrl)) {
					adImage.setImageResource(R.drawable.ic_unload);
				} else {
					adImage.loadImage(adDex24Bean.iconUrl, R.drawable.ic_unload);
				}
				adTitle.setText(adDex24Bean.title);
				if (adDex24Bean.isShowRedPoint) {
					redPoint.setVisibility(View.VISIBLE);
				} else {
					redPoint.setVisibility(View.GONE);
				}
				appReviewImage.setVisibility(View.INVISIBLE);
				adContainer.addView(adView);
				// The Integer tag is the only link from a clicked row back to adData.adDex24Beans,
				// so adData must still hold the same list when the row is clicked.
				adView.setTag(Integer.valueOf(i));
				adView.setOnClickListener(this);
				i++;
			}
			ImageView imageLine = (ImageView) rootView.findViewById(R.id.imageView19);
			imageLine.setVisibility(View.VISIBLE);
		} else {
			adContainer.setVisibility(View.GONE);
		}
	}

	public void setRefreshCallback(MainActivity.MainPageListener listener) {
		if (refreshCallback == listener)
			return;
		refreshCallback = listener;
	}

	public FindFragment() {

	}

	/**
	 * Returns early when given the same pageData object, so a repeat call neither re-inflates nor
	 * re-registers. A new pageData inflates a fresh rootView, which onCreateView later hands out.
	 * If the data is not loaded yet, view setup is deferred to the data-load listener.
	 */
	public void attach(MoreToolsPage pageData, Activity act) {
		if (this.pageData == pageData)
			return;
		this.pageData = pageData;
		this.mainActivity = (MainActivity) act;

		rootView = View.inflate(act, R.layout.fragment_find, null);
		peacockManager = PeacockManager.getInstance(act.getApplicationContext(), AppConstants.exitPageDir);
		userManager = SyncSettings.getInstance(act.getApplicationContext());
		messageStore = CalendarPreferences.getInstance(act.getApplicationContext());
		userProfile = UserInfoPrefs.getInstance(act.getApplicationContext());

		// attach can run again with another pageData, and EventBus rejects registering the same
		// subscriber twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		if (pageData != null && pageData.isLoaded()) {
			initViews();
			refreshAdViews();
			updateUserInfo();
			refreshMessageCount();
		}
		// The listener replaces pageData and redraws the ads. initViews does nothing after its
		// first run, and the header and badge are not refreshed on this path.
		mainActivity.setDataLoadListener(new MainActivity.DataLoadListener() {

			@Override
			public void onDataLoaded(MoreToolsPage pageData) {
				FindFragment.this.pageData = pageData;
				initViews();
				refreshAdViews();
			}

		});
	}

	/**
	 * Runs its body once, guarded by viewsInitialized. It looks up every widget, registers this
	 * fragment as the click listener of the fixed entries, and installs the pull-to-refresh
	 * handler.
	 */
	private void initViews() {
		if (!viewsInitialized) {
			scrollView = (ScrollView) rootView.findViewById(R.id.scrollview_root);
			refreshLayout = (PullToRefreshRelativeLayout) rootView.findViewById(R.id.rl_root);
			avatarView = (ETNetworkImageView) rootView.findViewById(R.id.imageView_usericon);
			avatarView.setDisplayMode(ETImageView.DisplayMode.ROUNDED);
			nickView = (TextView) rootView.findViewById(R.id.tv_usernick);
			messageNumView = (TextView) rootView.findViewById(R.id.tv_mine_message_num);
			personCenterLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayout_person_center);
			personCenterLayout.setOnClickListener(this);

			skinLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayout2);
			skinLayout.setOnClickListener(this);
			almanacLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayout_huangli);
			almanacLayout.setOnClickListener(this);
			moreToolsLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayout_moretools);
			moreToolsLayout.setOnClickListener(this);
			settingsLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayout_system_setting);
			settingsLayout.setOnClickListener(this);
			adContainer = (LinearLayout) rootView.findViewById(R.id.ll_add_view);
			refreshLayout.setLabels(mainActivity.getResources().getString(R.string.refresh_release_syn), mainActivity.getResources().getString(R.string.refresh_pull_syn),
					mainActivity.getResources().getString(R.string.refresh_syning));
			refreshLayout.setTextColorType(1);
			refreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.RefreshListener() {

						@Override
						public void onRefreshCancelled() {
						}

						@Override
						public void onRefresh() {
							// An empty sync id means no user is logged in, so a login guide is
							// shown instead of syncing. The guide is created on first use and then
							// reused.
							if (TextUtils.isEmpty(userManager.getSyncId())) {
								if (loginGuide == null)
									loginGuide = new LoginGuide(mainActivity);
								loginGuide.show();
								// In both branches the ad data is reloaded from MainActivity when
								// no ads are shown yet.
								if (pageData != null && (adData == null || adData.adDex24Beans.size() <= 0)) {
									mainActivity.reloadAdData();
								}
								// No sync will follow, so the header is collapsed here. Otherwise
								// it would stay in its refreshing state.
								if (refreshLayout.isRefreshing()) {
									refreshLayout.collapseHeader();
								}
							} else {
								if (pageData != null && (adData == null || adData.adDex24Beans.size() <= 0)) {
									mainActivity.reloadAdData();
								}
								// With a callback, the header is left open here; onSyncRequested
								// collapses it when the sync request comes back.
								if (refreshCallback != null) {
									refreshCallback.startSync();
								} else if (refreshLayout.isRefreshing()) {
									refreshLayout.collapseHeader();
								}
							}
						}
					});
			refreshLayout.setScrollView(scrollView);
			refreshLayout.setIsCanPullToRefresh(false);
			viewsInitialized = true;
		}
	}

	/**
	 * Logged out: default icon and the zone label. Logged in: the nickname, or a fallback string
	 * when it is empty, and the logo URL, or the default icon when it is empty.
	 */
	private void updateUserInfo() {
		if (TextUtils.isEmpty(userManager.getSyncId())) {
			avatarView.setImageResource(R.drawable.more_ic_personal);
			nickView.setText(mainActivity.getResources().getString(R.string.user_zone));
		} else {
			nickView.setText(TextUtils.isEmpty(userProfile.getNick()) ? mainActivity.getResources().getString(R.string.personal_no_nick) : userProfile.getNick());
			if (TextUtils.isEmpty(userProfile.getLogo())) {
				avatarView.setImageResource(R.drawable.more_ic_personal);
			} else {
				avatarView.loadImage(userProfile.getLogo(), R.drawable.more_ic_personal);
			}
		}
	}

	/**
	 * Picks a CalendarDbManager on first use, the page's own when pageData exists, else the shared
	 * instance. It counts unsynced events on the calling thread and posts the count under code
	 * 1000, so the badge is drawn by messageHandler.
	 */
	private void refreshMessageCount() {
		if (messageManager == null) {
			messageManager = pageData == null ? CalendarDbManager.getInstance(mainActivity.getApplicationContext()) : pageData.getAdManager();
		}
		int unsyncedEvents = messageManager.countUnsyncedEvents();
		messageHandler.obtainMessage(1000, unsyncedEvents).sendToTarget();
	}

	/**
	 * Does nothing for a logged-out user. Otherwise fetchUgcData runs on a new thread because it
	 * performs a blocking HTTP post.
	 */
	private void startBackgroundSync() {
		if (TextUtils.isEmpty(SyncSettings.getInstance(mainActivity.getApplicationContext()).getSyncId()))
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchUgcData();
			}
		}).start();

	}

	/**
	 * Runs on the worker thread and reports only through messageHandler. Either a Wi-Fi or any
	 * connected network counts as online; offline posts syncFailMsg without a request.
	 */
	private void fetchUgcData() {
		int resultCode = HttpManager.isWifi(mainActivity) || HttpManager.isNetworkConnected(mainActivity) ? syncOkMsg : syncFailMsg;
		if (resultCode != syncOkMsg) {
			messageHandler.sendEmptyMessage(syncFailMsg);
		} else {
			SyncSettings syncPrefs = SyncSettings.getInstance(mainActivity.getApplicationContext());
			Hashtable<String, String> statusParams = new Hashtable<String, String>();
			// Each request fills its own bean, which is passed to the handler with syncOkMsg. Only
			// status 1000 count as success. Any other status, or an empty reply, posts
			// syncFailMsg, which the handler ignores.
			SynUGCBean bean = new SynUGCBean();
			statusParams.put("app_key", "YOUR_APP_KEY");
			statusParams.put("uid", syncPrefs.getSyncId());
			statusParams.put("acctk", syncPrefs.getSyncKey());
			statusParams.put("up", "ANDROID");
			statusParams.put("device", syncPrefs.getSessionId());
			HttpManager.addCommonParams(ApplicationManager.appContext, statusParams);
			String ugcResult = HttpManager.getInstance().postParams(ApiUrls.ugcStatsUrl, statusParams);
			if (!TextUtils.isEmpty(ugcResult)) {
				bean.stringToBean(ugcResult);
				if (bean.status == 1000) {
					messageHandler.obtainMessage(syncOkMsg, bean).sendToTarget();
				} else {
					messageHandler.sendEmptyMessage(syncFailMsg);
				}
			} else {
				messageHandler.sendEmptyMessage(syncFailMsg);
			}

		}

	}

	public void onRefreshDone() {
	}

	/**
	 * Starts a UGC fetch only while needsRefresh is set, but leaves the flag set; only onResume
	 * clears it. The pull header is collapsed in either case.
	 */
	public void onSyncRequested(boolean paramBoolean) {
		if (needsRefresh)
			startBackgroundSync();
		if (refreshLayout.isRefreshing()) {
			refreshLayout.collapseHeader();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view identity on the five fixed entries. Any other clicked view is treated
		// as an ad row and must carry an Integer tag.
		if (v == personCenterLayout) {
			Intent intent = null;
			// A logged-in user goes to account management; otherwise the login and registration
			// screen opens.
			if (!TextUtils.isEmpty(SyncSettings.getInstance(getActivity()).getSyncId())) {
				intent = new Intent(getActivity(), ManagerLoginUserActivity.class);
			} else {
				intent = new Intent(getActivity(), RegistAndLoginActivity.class);
			}
			startActivity(intent);
		} else if (v == skinLayout) {
			Intent intent = new Intent(getActivity(), DiySkinActivity.class);
			intent.putExtra("type", 0);
			startActivity(intent);
		} else if (v == almanacLayout) {
			Intent intent = new Intent(getActivity(), AlmanacActivity.class);
			startActivity(intent);
			AdEventTracker.reportEvent("click", -402, 4);
		} else if (v == settingsLayout) {
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			startActivity(intent);
		} else if (v == moreToolsLayout) {
			Intent intent = new Intent(getActivity(), ToolsActivity.class);
			startActivity(intent);
			AdEventTracker.reportEvent("click", -403, 4);
		} else {
			// Ad click: records a click event through PeacockManager, then picks the destination
			// by beanType.
			int pos = ((Integer) v.getTag()).intValue();
			AdDex24Bean adBean = adData.adDex24Beans.get(pos);
			ADEventBean clickEvent = new ADEventBean("click", System.currentTimeMillis(), adBean.id, 2, 0);
			peacockManager.addAdEventUGC(ApplicationManager.appContext, clickEvent);
			Intent intent = null;
			// Type 1 opens the app list titled with the ad title when there is no action URL, else
			// a web view with the URL.
			if (adBean.beanType == 1) {
				adBean.isShowRedPoint = false;
				if (TextUtils.isEmpty(adBean.actionUrl)) {
					intent = new Intent(getActivity(), AppsAndGameActivity.class);
					intent.putExtra("title", adBean.title);
				} else {
					intent = new Intent(getActivity(), WebViewActivity.class);
					intent.putExtra("webUrl", adBean.actionUrl);
					intent.putExtra("requireUserid", adBean.requireUserid);
				}

			} else {
				// Other types also clear the stored flag for this ad id before opening the URL.
				messageStore.setAdFlag(adBean.id, false);
				adBean.isShowRedPoint = false;
				intent = new Intent(getActivity(), WebViewActivity.class);
				String actionUrl = adBean.actionUrl;
				// Only URLs containing the host checked here get the stored location appended,
				// with the separator chosen by whether a query exists. With lon 116.4 and lat
				// 39.9, "x?a=1" becomes "x?a=1&lon=116.4&lat=39.9", and "x" becomes
				// "x?lon=116.4&lat=39.9". Missing keys give "lon=&lat=".
				if (actionUrl.contains("58.com")) {
					JSONObject location = CalendarSettings.getInstance(mainActivity).getLocationJson();
					actionUrl += (actionUrl.contains("?") ? "&" : "?") + "lon=" + location.optString("lon", "") + "&lat="
							+ location.optString("lat", "");
				}
				intent.putExtra("webUrl", actionUrl);
				intent.putExtra("requireUserid", adBean.requireUserid);
			}
			startActivity(intent);
			// Hides the clicked row's dot at once. The bean flag was cleared above, so a later
			// refreshAdViews over the same beans keeps it hidden. MainActivity then recomputes its
			// own red dot.
			v.findViewById(R.id.red_point).setVisibility(View.GONE);
			mainActivity.refreshRedPoint();
		}
	}

	/* 通知数量 */
	private Handler messageHandler = new Handler() {

		// Runs all UI-side work for this fragment: sync results posted by the worker thread, and
		// unsynced-event counts posted by refreshMessageCount.
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Stores the six UGC count as one JSON string, then recounts unsynced events.
			case syncOkMsg:
				// A null object stores nothing, but the count is still refreshed. A JSONException
				// is printed and likewise still reaches the recount.
				if (msg.obj != null) {
					ugcData = (SynUGCBean) msg.obj;
					JSONObject ugcJSON = new JSONObject();
					try {
						ugcJSON.put("note", ugcData.note);
						ugcJSON.put("festival", ugcData.festival);
						ugcJSON.put("event", ugcData.event);
						ugcJSON.put("notice", ugcData.notice);
						ugcJSON.put("todo", ugcData.todo);
						ugcJSON.put("rec", ugcData.rec);

						SyncSettings syncPrefs = SyncSettings.getInstance(mainActivity.getApplicationContext());
						syncPrefs.setLastYunNum(ugcJSON.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				refreshMessageCount();

				break;
			case syncFailMsg:

				break;
			case 1000:
				// Counts that arrive while paused are dropped; onResume recounts after a pause. It
				// returns early before initViews has set the badge view.
				if (resumed) {
					int count = (Integer) msg.obj;
					if (messageNumView == null)
						return;
					// The person-center flag is stored as 0 or 1 for MainActivity's red dot. For
					// example, 5 shows "5", 150 shows "99+", and 0 hides the badge.
					if (count <= 0) {
						messageStore.setPersonCenter(0);
						messageNumView.setVisibility(View.GONE);
					} else {
						messageStore.setPersonCenter(1);
						messageNumView.setVisibility(View.VISIBLE);
						if (count > 99) {
							messageNumView.setText("99+");
						} else {
							messageNumView.setText("" + count);
						}
					}
					mainActivity.refreshRedPoint();
				}

				break;
			case 2001:
				CommonUtils.showToast(mainActivity, "获取数据失败");
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// attach also sets mainActivity; this covers a fragment created by the system.
		super.onCreate(savedInstanceState);
		mainActivity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			if (rootView != null) {
				if (rootView.getParent() != null) {
					ViewGroup parent = (ViewGroup) rootView.getParent();
					parent.removeView(rootView);
				}

			} else {
				rootView = View.inflate(mainActivity, R.layout.fragment_find, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in attach.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Types 2, 7, 8 and 10 leave the flag unchanged. Every other non-null item marks the tab for a
	 * UGC fetch on the next resume or sync request.
	 */
	public void onEvent(ItemData itemData) {
		if (itemData == null)
			return;
		switch (itemData.type) {
		case 2:
		case 7:
		case 8:
		case 10:
			return;
		default:
			needsRefresh = true;
		}
	}

	/**
	 * Every Marker event marks the tab for refresh.
	 */
	public void onEvent(Marker marker) {
		needsRefresh = true;
	}

	@Override
	public void onPause() {
		try {
			resumed = false;
			wasPaused = true;
			userProfile = UserInfoPrefs.getInstance(ApplicationManager.appContext);
			lastIconUrl = userProfile.getLogo();
			lastNickname = userProfile.getNick();
			lastSyncId = SyncSettings.getInstance(ApplicationManager.appContext).getSyncId();
			if (peacockManager != null) {
				peacockManager.onPause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			resumed = true;
			if (needsRefresh) {
				needsRefresh = false;
				startBackgroundSync();
			}
			if (wasPaused) {
				refreshMessageCount();
				userProfile = UserInfoPrefs.getInstance(ApplicationManager.appContext);
				userManager = SyncSettings.getInstance(ApplicationManager.appContext);

				if (!lastIconUrl.equals(userProfile.getLogo()) || !lastNickname.equals(userProfile.getNick()) || !lastSyncId.equals(SyncSettings.getInstance(mainActivity).getSyncId())) {
					updateUserInfo();
				}
				lastIconUrl = userProfile.getLogo();
				lastNickname = userProfile.getNick();
				if (!lastSyncId.equals(userManager.getSyncId()) && !TextUtils.isEmpty(userManager.getSyncId())) {
					if (refreshCallback != null) {
						refreshCallback.startSync();
					}
				}
				lastSyncId = userManager.getSyncId();
			}
			if (pageData != null) {
				AdDex24ListBean adListBean = pageData.getAdListBean();
				if (adListBean != null && adListBean.adDex24Beans.size() > 0) {
					// A view event is sent only for ads with inbox 1, and only when AdTimeCache
					// allows a report for that id.
					for (int i = 0, end = adListBean.adDex24Beans.size(); i < end; i++) {
						AdDex24Bean adDex24Bean = adListBean.adDex24Beans.get(i);
						if (adDex24Bean.inbox == 1 && AdTimeCache.shouldReport(String.valueOf(adDex24Bean.id))) {
							ADEventBean viewEvent = new ADEventBean("view", System.currentTimeMillis(), adDex24Bean.id, 2, 0);
							peacockManager.addAdEventUGC(ApplicationManager.appContext, viewEvent);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception above finishes the host activity and starts ECalendar again. The
			// page-view report below is still sent.
			getActivity().finish();
			Intent intent = new Intent(getActivity(), ECalendar.class);
			startActivity(intent);
		}
		AdEventTracker.reportEvent("page_view", -401, 4);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
