/*
 * Runs the main calendar screen: three page controllers (week, month and a single-day flow) share
 * one ViewPager, and the item index modulo 3 picks which controller's view is shown. The selected
 * date lives in selectedYear, selectedMonth and selectedDate. Controller callbacks through
 * dayClickListener update the title and these fields, and refreshByType pushes the date to the
 * visible page while the needWeekRefresh, needMonthRefresh and needMyDayRefresh flags hold back
 * reloads of hidden pages until the next swipe. A Handler receives results from background threads
 * (weather loading, unsynced count) and starts sync one second after creation, and a broadcast
 * receiver reacts when sync completes. onAttach must store the activity before onCreate builds the
 * whole view tree, and onResume reconciles date rollover, settings changes and static flags, then
 * registers a shake detector that jumps back to today.
 */
package cn.ralvitor.ecalendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.model.FestivalChangedEvent;
import cn.ralvitor.ecalendar.model.ItemData;
import cn.ralvitor.ecalendar.model.Kind;
import cn.ralvitor.ecalendar.model.Placeholder;
import cn.ralvitor.ecalendar.common.AdEventTracker;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.common.CalendarLoader;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.myday.MyDayAdView;
import cn.ralvitor.ecalendar.myday.MydayAdView;
import cn.ralvitor.ecalendar.myday.MydayFlowController;
import cn.ralvitor.ecalendar.myday.MydayView2;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.search.SearchBarView;
import cn.ralvitor.ecalendar.sync.SynService;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.tools.notebook.AddRecordActivity;
import cn.ralvitor.ecalendar.tools.notebook.AddRichNoteActivity;
import cn.ralvitor.ecalendar.tools.wheel.DateTimeWheelDialog;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainCalendarFragment extends BaseFragment implements View.OnClickListener {

	private Activity activity;
	private RelativeLayout topDateLayout, headerLayout;
	private TextView greDateText, lunarDateText;
	private View rootView;
	private ImageView backToTodayButton;
	DateTimeWheelDialog datePickerDialog;
	private LayoutInflater layoutInflater;
	/**
	 * Static flags that other code can set. onResume reads and clears needWeatherReload,
	 * needSyncReload, pendingLeftRefresh and pendingRightRefresh, and refreshByType passes
	 * needRefresh to loadMonth and clears it after a load.
	 */
	public static boolean needWeatherReload = false;
	public static boolean needSyncReload = false;
	public static boolean needRefresh = false;
	public static boolean needDataReload = false;
	public static boolean pendingLeftRefresh = false;
	public static boolean pendingRightRefresh = false;
	private CalendarSettings settings;

	/**
	 * Values read from the launching intent; -1 means the screen was not opened from a widget.
	 * bootInterface 0 starts on the month page, 1 on the week page, and 2 or 3 on the day flow.
	 */
	private int bootInterface = -1;
	private int widgetYear = -1;
	private int widgetMonth = -1;
	private int widgetDate = -1;
	private RelativeLayout mainFrameLayout;
	private MainActivity.MainPageListener mainPageListener;

	private boolean needReloadData;
	/**
	 * True from the first onPageScrolled of a drag until the pager goes idle or a page is
	 * selected; while set, onEventsUpdated ignores callbacks and the back-to-today button does
	 * nothing.
	 */
	private boolean isScrollingProgrammatically;
	/**
	 * Stays false until the first scroll state change, so onPageScrolled ignores the
	 * setCurrentItem calls made during setup.
	 */
	private boolean userScrolled;

	/**
	 * Page index (item % 3) at the last idle state; -1 makes the first idle always re-send the
	 * selection.
	 */
	private int lastPageIndex = -1;

	private String yearUnit, weekUnit;

	private String selectedDayText = "", selectedLunarText = "", selectedExtraText = "";
	public MydayAdView calendarPopupView;

	/**
	 * todayMonth and selectedMonth are 1-based, unlike Calendar.MONTH; the today fields are
	 * refreshed in onResume when the day of month changes.
	 */
	int todayYear, todayMonth, todayDate;
	public int normalYear, normalMonth, normalDate;
	int selectedYear, selectedMonth, selectedDate;
	private int screenWidth = 480;
	/**
	 * Set by handleBackPressed so the next onPageScrolled makes one extra setDate call.
	 */
	private boolean pendingPageChange;
	private boolean ignoreNextSelect;
	/**
	 * 0 after a week-page event with actionType 1, -1 after any month-page event;
	 * handleBackPressed uses it to choose which way to leave the day flow.
	 */
	private int lastPositionType = -1;
	private ApplicationManager applicationManager;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private long lastSensorTime;
	private float lastAccelX, lastAccelY, lastAccelZ;

	/**
	 * Week-start mode seen at the last build or resume; onResume compares it with the current
	 * setting to detect a change.
	 */
	private int lastWeekStartSetting = 0;
	private MydayFlowController myDayPage;
	private WeekPageController weekPage;
	private MonthPageController monthPage;
	private boolean weatherNeedsRefresh;
	private SyncSettings syncManager;
	/**
	 * True means that controller is stale; the flag is passed as the force argument of its next
	 * setDate or setSelectedDate and then cleared.
	 */
	private boolean needWeekRefresh, needMonthRefresh, needMyDayRefresh;
	private SyncCompleteReceiver syncReceiver;
	public boolean isStarted = false;

	/**
	 * One indicator dot per page, indexed by item % 3.
	 */
	private ImageView[] pointImageViews = new ImageView[3];

	private ExecutorService executor;

	private PeacockManager peacockManager;
	private CalendarPreferences settingsManager;
	private SearchBarView searchBarView;
	private ViewPager viewPager;

	private ProgressDialog loadingDialog;
	private final int syncMessageCode = 200;
	private int pendingPage = 0;

	/**
	 * Returns the week number with week 1 being the week that contains January 1, since minimal
	 * days is 1. The week starts on Sunday when getWeekStartMode() is 0 and on Monday otherwise. m is
	 * 1-based and converted for Calendar. Returns 0 on any exception.
	 */
	private int getWeekOfYear(int y, int m, int d) {
		try {
			Calendar c = Calendar.getInstance();
			c.setFirstDayOfWeek(settings.getWeekStartMode() == 0 ? Calendar.SUNDAY : Calendar.MONDAY);
			// With minimal days 1, a week that holds even one day of January is week 1. For
			// example, with Sunday starts, 1 January 2022 (a Saturday) is week 1 and Sunday 2
			// January 2022 is week 2.
			c.setMinimalDaysInFirstWeek(1);
			c.set(y, m - 1, d);
			return c.get(Calendar.WEEK_OF_YEAR);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * position is item % 3. Only the dot at that index gets its _sel image, and values outside 0
	 * to 2 leave all dots unchanged.
	 */
	private void updatePageIndicator(int position) {
		switch (position) {
		case 0:
			pointImageViews[0].setImageResource(R.drawable.main_point_z_sel);
			pointImageViews[1].setImageResource(R.drawable.main_point_y);
			pointImageViews[2].setImageResource(R.drawable.main_point_r);
			break;
		case 1:
			pointImageViews[0].setImageResource(R.drawable.main_point_z);
			pointImageViews[1].setImageResource(R.drawable.main_point_y_sel);
			pointImageViews[2].setImageResource(R.drawable.main_point_r);
			break;
		case 2:
			pointImageViews[0].setImageResource(R.drawable.main_point_z);
			pointImageViews[1].setImageResource(R.drawable.main_point_y);
			pointImageViews[2].setImageResource(R.drawable.main_point_r_sel);
			break;
		}
	}

	/**
	 * Views and controllers must exist before message 200 runs, because that message triggers
	 * refreshSyncStatus and the sync receiver, whose completion path calls refreshByType on the
	 * pager.
	 */
	private void initAll() {
		initViews();
		onDataReady();

		handler.sendEmptyMessageDelayed(syncMessageCode, 1000);// 延迟启动同步
	}

	/**
	 * Every extra falls back to -1 or false when the intent does not carry it.
	 */
	private void readIntentExtras() {
		bootInterface = activity.getIntent().getIntExtra("bootInterfaceFromWidget", -1);
		widgetYear = activity.getIntent().getIntExtra("yearFromWidget", -1);
		widgetMonth = activity.getIntent().getIntExtra("monthFromWidget", -1);
		widgetDate = activity.getIntent().getIntExtra("dateFromWidget", -1);
		needReloadData = activity.getIntent().getBooleanExtra("isNeedReloadData", false);
	}

	private void initViews() {
		long start = System.currentTimeMillis();
		yearUnit = getResources().getString(R.string.str_year);
		weekUnit = getResources().getString(R.string.str_week);

		// Baseline for onResume, which reloads week labels when the setting later differs from
		// this value.
		lastWeekStartSetting = settings.getWeekStartMode();

		Calendar c = Calendar.getInstance();
		todayYear = c.get(Calendar.YEAR);
		todayMonth = c.get(Calendar.MONTH) + 1;
		todayDate = c.get(Calendar.DATE);

		selectedYear = todayYear;
		selectedMonth = todayMonth;
		selectedDate = todayDate;

		mainFrameLayout = (RelativeLayout) rootView.findViewById(R.id.main_frameLayout);
		topDateLayout = (RelativeLayout) rootView.findViewById(R.id.LinearLayout02);
		greDateText = (TextView) rootView.findViewById(R.id.titile_gre_ym);

		Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "etouch_cg.ttf");
		greDateText.setTypeface(typeface);

		lunarDateText = (TextView) rootView.findViewById(R.id.title_lun_ym);

		// screenWidth is set from display metrics in onCreate before initAll runs, so the 480
		// default matters only if that lookup is skipped.
		if (screenWidth <= 480) {
			greDateText.setTextSize(18);
			lunarDateText.setTextSize(11);
		}
		headerLayout = (RelativeLayout) rootView.findViewById(R.id.linearLayout3);
		backToTodayButton = (ImageView) rootView.findViewById(R.id.main_backToday_Button01);
		topDateLayout.setOnClickListener(this);
		backToTodayButton.setOnClickListener(this);

		// A widget launch replaces today with the widget's date before any controller is built, so
		// every page starts on that date.
		if (bootInterface != -1) {
			selectedYear = widgetYear;
			selectedMonth = widgetMonth;
			selectedDate = widgetDate;
		}

		// 添加搜索
		searchBarView = (SearchBarView) rootView.findViewById(R.id.search_bar_view);
		searchBarView.init(getActivity(), true);
		searchBarView.setSearchBarCallBack(searchListener);

		// 指示器设置
		pointImageViews[0] = (ImageView) rootView.findViewById(R.id.iv_point_1);
		pointImageViews[1] = (ImageView) rootView.findViewById(R.id.iv_point_2);
		pointImageViews[2] = (ImageView) rootView.findViewById(R.id.iv_point_3);

		// The widget's page wins over the saved start page setting.
		int bootInt = -1;
		if (bootInterface != -1) {
			bootInt = bootInterface;
			selectedYear = widgetYear;
			selectedMonth = widgetMonth;
			selectedDate = widgetDate;
		} else
			bootInt = settings.getStartPage();

		// ViewPager 设置
		viewPager = (ViewPager) rootView.findViewById(R.id.pager);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Each controller gets true only when it is the start page. All three receive
		// dayClickListener, so their callbacks report back into onEventsUpdated, onLoaded and
		// onDaySelected.
		weekPage = new WeekPageController(activity, bootInt == 1, dayClickListener, selectedYear, selectedMonth,
				selectedDate);
		weekPage.getView().setLayoutParams(params);
		monthPage = new MonthPageController(activity, bootInt == 0, dayClickListener, selectedYear, selectedMonth,
				selectedDate);
		monthPage.getView().setLayoutParams(params);
		myDayPage = new MydayFlowController(activity, bootInt == 2, dayClickListener, selectedYear, selectedMonth,
				selectedDate, viewPager, new MydayFlowController.FlowChangeListener() {
			@Override
			public void onChanged() {
				if (calendarPopupView != null) {
					calendarPopupView.onResume();
				}
			}
		});
		myDayPage.getRootView().setLayoutParams(params);

		viewPager.setAdapter(new CalendarPagerAdapter());
		viewPager.setOnPageChangeListener(pageChangeListener);

		// The start item must match the boot flag given to each controller. 301 % 3 = 1 is
		// monthPage (bootInt 0), 300 % 3 = 0 is weekPage (bootInt 1), and 302 % 3 = 2 is myDayPage
		// (bootInt 2 or 3). Other values leave the pager at item 0.
		if (bootInt == 0) {
			viewPager.setCurrentItem(301);
		} else if (bootInt == 1) {
			viewPager.setCurrentItem(300);
		} else if (bootInt == 3 || bootInt == 2) {
			viewPager.setCurrentItem(302);
		}

		// The popup is built 300 ms later so the first frame is not delayed; onLoaded may build it
		// sooner, and the null check in initCalendarPopup keeps it to one instance.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 延迟实例化
				initCalendarPopup();
			}
		}, 300);
		CommonUtils.logInfo("CalendarFrgmen耗时：" + (System.currentTimeMillis() - start));

	}

	/**
	 * Creates the popup at most once. It shares the single-thread executor from onCreate and
	 * removes itself from the screen when its ad is clicked.
	 */
	private void initCalendarPopup() {
		if(calendarPopupView==null) {
			calendarPopupView = new MydayAdView(activity, executor, new MydayAdView.AdClickListener() {
				@Override
				public void onAdClick() {
					removeCalendarPopup();
				}
			});
			// Copies the first ad's title, the ad count and the ad into the day views at indices
			// 0, 1 and 2. If view 1 is not built yet, the call repeats every 300 ms until it is,
			// as long as myDayPage exists.
			calendarPopupView.setAdLoadListener(new MyDayAdView.OnAdChangeListener() {
				@Override
				public void onAdChanged(final String firstAdTitle, final int adCount, final AdBean firstAd) {
					if (myDayPage != null) {
						MydayView2 todayView = myDayPage.getMydayView(1);
						MydayView2 yesterdayView = myDayPage.getMydayView(0);
						MydayView2 tomorrowView = myDayPage.getMydayView(2);
						if (todayView != null) {
							todayView.updateTitleView(firstAdTitle, adCount, firstAd);
							if (yesterdayView != null) {
								yesterdayView.updateTitleView(firstAdTitle, adCount, firstAd);
							}
							if (tomorrowView != null) {
								tomorrowView.updateTitleView(firstAdTitle, adCount, firstAd);
							}
						} else {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									onAdChanged(firstAdTitle, adCount, firstAd);
								}
							}, 300);
						}
					}
				}
			});

			calendarPopupView.showAd();
		}
	}

	/**
	 * Runs on a plain thread, so results go back through handler messages 8 and 61. An empty city
	 * key skips the whole load.
	 */
	private void loadWeatherAsync() {

		new Thread() {
			@Override
			public void run() {
				String keyLocal = settings.getCityKey1();
				String cityLocal = settings.getCityName();

				if (!keyLocal.equals("")) {
					try {
						WeathersBean weathers = null;
						// Reuses the weather held in ApplicationManager unless it is missing or
						// was cached for another city key, in which case the cached copy for this
						// key is loaded and stored.
						if (applicationManager.getWeatherData() == null) {
							weathers = WeatherLoader.getCachedWeather(activity.getApplicationContext(), keyLocal);
							applicationManager.setWeatherData(weathers, false);
						} else {
							weathers = applicationManager.getWeatherData();
							if (!weathers.CacheKey.equals(keyLocal)) {
								weathers = WeatherLoader.getCachedWeather(activity.getApplicationContext(), keyLocal);
								applicationManager.setWeatherData(weathers, false);
							}
						}

						// The first entry's date text is tested for the day string resource; a
						// match forces a network fetch below.
						if (weathers != null && weathers.weatherList.size() > 0) {
							weatherNeedsRefresh = weathers.weatherList.get(0).date
									.contains(ApplicationManager.appContext.getString(R.string.str_day));
						}

						// The update interval is compared with a millisecond difference. For
						// example, data updated 2 hours ago with a 1 hour interval is fetched
						// again. The null test comes before updatetime is read.
						boolean needReload = weatherNeedsRefresh || weathers == null
								|| 	(System.currentTimeMillis() - weathers.updatetime > settings.getUpdateInterval());

						// Only a fetch that returns data replaces the stored weather and sends
						// message 8; message 61 is sent whether or not a fetch happened.
						if (needReload) {
							weathers = WeatherLoader.fetchWeather(activity.getApplicationContext(), cityLocal, keyLocal);
							if (weathers != null) {
								applicationManager.setWeatherData(weathers, false);
								handler.sendEmptyMessage(8);
							}
						}
						handler.sendEmptyMessage(61);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private void onDataReady() {
	}

	/**
	 * Counts unsynced events off the main thread and sends the count as arg1 of message 71.
	 */
	private void refreshSyncStatus() {
		new Thread() {
			@Override
			public void run() {
				CalendarDbManager dbManager = CalendarDbManager.getInstance(activity.getApplicationContext());
				int count = dbManager.countUnsyncedEvents();
				Message msg = new Message();
				msg.arg1 = count;
				msg.what = 71;
				handler.sendMessage(msg);
			}
		}.start();
	}

	// Handler 回调
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages that arrive after the activity is gone or finishing are dropped, so delayed
			// posts cannot touch dead views.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case -2:
				// -2 shows a blocking progress dialog that -1 later cancels before refreshing the
				// visible page.
				loadingDialog = new ProgressDialog(activity);
				loadingDialog.setCanceledOnTouchOutside(false);
				loadingDialog.setMessage(getResources().getString(R.string.initLocalData));
				loadingDialog.show();
				return;
			case -1:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.cancel();
				}
				refreshByType(0);
				return;
			// Case 6 falls through into 12 on purpose: it clears the calendar cache first, then
			// does the same refresh.
			case 6:
				CalendarLoader.clearCache();
			case 12:
				refreshByType(0);
				return;
			case 61:
				// Weather results change the pages only when the day flow is set to show weather;
				// month and week are redrawn and the day flow is paused.
				settingsManager = CalendarPreferences.getInstance(ApplicationManager.appContext);
				if (settingsManager.isShowWeatherInMyday()) {
					if (myDayPage != null) {
						myDayPage.onPause();
					}

					if (monthPage != null) {
						monthPage.redraw();
					}
					if (weekPage != null) {
						weekPage.redraw();
					}
				}
				return;
			case 71:
				return;
			// The receiver is registered before the service starts, so a completion broadcast sent
			// afterwards reaches it.
			case syncMessageCode:
				refreshSyncStatus();
				syncReceiver = new SyncCompleteReceiver();
				IntentFilter filter = new IntentFilter("cn.ralvitor.ecalendar.longshi_SynService_Complete");
				activity.registerReceiver(syncReceiver, filter);
				SynService.startSyncService(activity);
				return;
			case 8:
				// 隐藏通知
				BroadcastUtils.sendBroadcastAction(activity,
						"cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_viewHideNotification");
				return;
			default:
				return;
			}
		}
	};

	// 页面翻动监听器
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			CommonUtils.log("。。。onPageScrollStateChanged:"+state);
			userScrolled = true;
			int currentPosition = viewPager.getCurrentItem() % 3;
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				// 滚动结束
				isScrollingProgrammatically = false;
				if (currentPosition != lastPageIndex) {
					dayClickListener.onEventsUpdated(currentPosition, 0, selectedYear, selectedMonth,
							selectedDate, selectedDayText, selectedLunarText, selectedExtraText);
				}
				weekPage.setVisible(currentPosition == 0);
				monthPage.setVisible(currentPosition == 1);
				myDayPage.onSelected(currentPosition == 2, true, "---onPageScrollStateChanged---");
				lastPageIndex = currentPosition;

				break;
			default:
				break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (!userScrolled)
				return;

			if (!isScrollingProgrammatically) {
				isScrollingProgrammatically = true;

				weekPage.setVisible(false);
				monthPage.setVisible(false);
				myDayPage.onSelected(false, false, "onPageScrolled");
				int currentItem = viewPager.getCurrentItem();
				// The callback's position argument is replaced with the current item's page index.
				position = currentItem % 3;
				CommonUtils.log("onPageScrolled-position:"+position);
				switch (position) {
				case 0:
					monthPage.setDate(selectedYear, selectedMonth, selectedDate, needMonthRefresh);
					needMonthRefresh = false;
					myDayPage.setSelectedDate(selectedYear, selectedMonth, selectedDate, needMyDayRefresh);
					needMyDayRefresh = false;
					break;
				case 1:
					weekPage.setDate(selectedYear, selectedMonth, selectedDate, needWeekRefresh);
					needWeekRefresh = false;
					myDayPage.setSelectedDate(selectedYear, selectedMonth, selectedDate, needMyDayRefresh);
					needMyDayRefresh = false;
					break;
				case 2:
					weekPage.setDate(selectedYear, selectedMonth, selectedDate, needWeekRefresh);
					needWeekRefresh = false;
					monthPage.setDate(selectedYear, selectedMonth, selectedDate, needMonthRefresh);
					needMonthRefresh = false;
					break;
				default:
					break;
				}

				// After a back-press navigation, the page the swipe starts from also gets the date
				// when it is the week (0) or month (1) page.
				if (pendingPageChange) {
					pendingPageChange = false;
					switch (position) {
					case 0:
						weekPage.setDate(selectedYear, selectedMonth, selectedDate, needWeekRefresh);
						needWeekRefresh = false;
						break;
					case 1:
						monthPage.setDate(selectedYear, selectedMonth, selectedDate, needMonthRefresh);
						needMonthRefresh = false;
						break;
					default:
						break;
					}
				}
			}

		}

		@Override
		public void onPageSelected(int position) {
			isScrollingProgrammatically = false;
			CommonUtils.log("onPageSelected:"+position);
			updatePageIndicator(position % 3);
			// When ignoreNextSelect is set and the selection lands on a week page, the method
			// returns with the flag still set; any other selection clears it.
			if (ignoreNextSelect && viewPager.getCurrentItem() % 3 == 0) {
				return;
			}
			int viewPage = 0;
			if (viewPager != null) {
				viewPage = viewPager.getCurrentItem() % 3;
			}

			ignoreNextSelect = false;
		}

	};

	private CalendarListener dayClickListener = new CalendarListener() {

		@Override
		public void onLoaded() {
			initCalendarPopup();
			CommonUtils.log("childCount:"+mainFrameLayout.getChildCount());
			int lastIndex = mainFrameLayout.getChildCount() - 1;
			View lastChild = mainFrameLayout.getChildAt(lastIndex);
			if (lastChild != calendarPopupView.getView()) {
				mainFrameLayout.addView(calendarPopupView.getView(), new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				calendarPopupView.onPause();
			}
		}

		@Override
		public void onEventsUpdated(int fromView, int actionType, int nowYear, int nowMonth, int nowDay, String dayText,
				String lunarText, String extra) {
			CommonUtils.log("OnOneDaySelect--->fromView:"+fromView+"---actionType:"+actionType+"---isAsViewPagerScroll:"+isScrollingProgrammatically);

			// Events fired while a drag is in progress are dropped. Otherwise week-page events
			// with actionType 1 and all month-page events record where the user came from.
			if (isScrollingProgrammatically) {
				return;
			} else if (actionType == 1 && fromView == 0) {
				lastPositionType = fromView;
			} else if (fromView == 1) {
				lastPositionType = -1;
			}

			int currentItem = viewPager.getCurrentItem();
			int nowViewPage = currentItem % 3;
			CommonUtils.log("OnOneDaySelect--->nowViewPage:"+nowViewPage);
			// Only the visible page, or any page while the pager sits at item 0, may change the
			// title and the stored selection. This keeps hidden pages, which also get setDate
			// calls, from overwriting them.
			if (nowViewPage == fromView || currentItem == 0) {
				greDateText.setText(nowYear +"."+ CommonUtils.formatTwoDigits(nowMonth) + "."+CommonUtils.formatTwoDigits(nowDay));
				switch (fromView) {
				case 0:
					// The week page appends the week number in brackets, while the month page and
					// day flow append their extra text.
					lunarDateText.setText(dayText +CommonUtils.getYearText(nowYear, nowMonth, nowDay, 1)+ yearUnit+lunarText
							+ "["+getWeekOfYear(nowYear, nowMonth, nowDay) + weekUnit + "]");
					break;
				case 1:
				case 2:
					lunarDateText.setText(dayText +CommonUtils.getYearText(nowYear, nowMonth, nowDay, 1)+ yearUnit+lunarText+ extra);
					break;
				default:
					break;
				}
				selectedYear = nowYear;
				selectedMonth = nowMonth;
				selectedDate = nowDay;
				selectedDayText = dayText;
				selectedLunarText = lunarText;
				selectedExtraText = extra;
			}

			// actionType 1 or 2 also moves the day flow to the date. actionType 1 then switches to
			// the day flow after 150 ms: from a week item it goes back one (300 to 299, 299 % 3 =
			// 2) and from a month item forward one (301 to 302).
			if (actionType == 1 || actionType == 2) {
				myDayPage.setSelectedDate(nowYear, nowMonth, nowDay, needMyDayRefresh);
				needMyDayRefresh = false;
				if (actionType == 1) {
					// The item is captured now, so later swipes during the delay do not change the
					// target.
					final int startItem = currentItem;
					handler.postDelayed(new Runnable() {
						public void run() {
							switch (startItem % 3) {
							case 0:
								viewPager.setCurrentItem(startItem - 1);
								break;
							case 1:
								viewPager.setCurrentItem(startItem + 1);
								break;
							default:
								break;
							}
						}
					}, 150);

				}
			}
			// The back-to-today button is hidden exactly when the stored selection equals today.
			if (selectedDate == todayDate && selectedMonth == todayMonth
					&& selectedYear == todayYear) {
				backToTodayButton.setVisibility(View.INVISIBLE);
			} else {
				backToTodayButton.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void onDaySelected(CnDayBean day) {
			needDataReload=true;
			normalYear = day.normalYear;
			normalMonth = day.normalMonth;
			normalDate = day.normalDate;
			if (CommonUtils.compareDate(normalYear, normalMonth, normalDate, todayYear, todayMonth, todayDate) < 0) {
				Intent intent = new Intent(getActivity(), AddRecordActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("year", day.normalYear);
				intent.putExtra("month", day.normalMonth);
				intent.putExtra("date", day.normalDate);
				activity.startActivity(intent);
			} else {
				Intent intent = new Intent(activity, AddRichNoteActivity.class);
				intent.putExtra("isRecording", false);
				intent.putExtra("year", normalYear);
				intent.putExtra("month", normalMonth);
				intent.putExtra("date", normalDate);
				activity.startActivityForResult(intent, 88);
			}
		}

	};
	private SearchBarView.SearchBarCallback searchListener = new SearchBarView.SearchBarCallback() {
		@Override
		public void onSearchClear() {
			// The header comes back at once; the page listener hears about the close 300 ms later.
			setHeaderVisible(true);
			handler.postDelayed(new Runnable() {
				public void run() {
					if (mainPageListener != null) {
						mainPageListener.onSearchClosed();
					}
				}
			}, 300);
		}

		@Override
		public void onSearchOpened() {
			// The search bar gets the current page listener each time search opens, so a listener
			// set later is still used.
			searchBarView.setMainPageListener(mainPageListener);
			setHeaderVisible(false);
			EventLogger.logPageStart(getActivity(), "t1_click_search");

		}

		@Override
		public void onAddClicked() {
			if (mainPageListener != null) {
				mainPageListener.onAddClicked();
			}
			EventLogger.logPageStart(getActivity(), "t1_click_add");

		}
	};

	@Override
	public void setMainPageListener(MainActivity.MainPageListener listener) {
		this.mainPageListener = listener;
	}

	public void setHeaderVisible(boolean visible) {
		headerLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Back is handled in a fixed order: leave search, then hide the popup's guide or remove the
	 * popup, then move between pages. It returns false, letting the caller handle back, only on
	 * the month page or while ignoreNextSelect is set.
	 */
	public boolean handleBackPressed() {
		if (searchBarView != null && searchBarView.getIsNeedQuitSearch()) {
			searchBarView.exitSearch();
			return true;
		}
		if (isCalendarPopupShowing()) {
			if(calendarPopupView.hideGuide()){
				return true;
			}
			removeCalendarPopup();
			return true;
		}
		int currentItem = viewPager.getCurrentItem();
		if (currentItem % 3 == 1 || ignoreNextSelect) {
			return false;
		}
		switch (currentItem % 3) {
		// From the week page, back moves one item forward to the month page.
		case 0:
			pendingPageChange = true;
			viewPager.setCurrentItem(currentItem + 1);
			return true;
		case 2:
			// From the day flow, back returns the way the user came. If the last event came from
			// the month page, it goes back one item (302 to 301, the month page). Otherwise it
			// goes forward one item (302 to 303, the week page) and sets ignoreNextSelect.
			if (lastPositionType == -1) {
				pendingPageChange = true;
				viewPager.setCurrentItem(currentItem - 1);
			} else {
				ignoreNextSelect = true;
				pendingPageChange = true;
				viewPager.setCurrentItem(currentItem + 1);
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	public boolean shouldShowItem(ItemData item) {
		if (item.type == 0) {
			return item.size != 5001 && item.size != 5017;
		}
		return true;
	}

	/**
	 * Expects calendarPopupView to exist. It removes the view only when it is the topmost child,
	 * so calling it twice does nothing the second time.
	 */
	public void removeCalendarPopup() {

		int lastIndex = mainFrameLayout.getChildCount() - 1;
		View lastChild = mainFrameLayout.getChildAt(lastIndex);
		if (lastChild == calendarPopupView.getView()) {

			mainFrameLayout.removeView(calendarPopupView.getView());
		}
	}

	public void setAddButtonVisible(int visibility) {
		if (searchBarView != null) {
			searchBarView.setAddVisible(visibility);
		}
	}


	@Override
	public void onItemDataChanged(ItemData itemData) {
		// Any item change refreshes the visible page and reloads the month data (type 0).
		refreshData();

	}

	public void refreshIfVisible(boolean realEnable) {
		if (realEnable) {
			refreshByType(0);
		}
	}

	@Override
	public void onPageLeave() {

	}

	@Override
	public void refreshData() {
		refreshByType(0);
	}

	public void resumeCalendarPopup() {
		if (calendarPopupView != null) {
			calendarPopupView.onResume();
		}
	}

	/**
	 * Returns false before the popup is created. Afterwards, the popup is showing only while its
	 * view is the last child of mainFrameLayout.
	 */
	public boolean isCalendarPopupShowing() {
		if (calendarPopupView == null) {
			return false;
		}
		int lastIndex = mainFrameLayout.getChildCount() - 1;
		View lastChild = mainFrameLayout.getChildAt(lastIndex);
		return (lastChild == calendarPopupView.getView());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK) {
			// For request 425, the returned date is taken with today as the default for each
			// missing extra and pushed to the visible page only.
			if (requestCode == 425) {
				selectedYear = intent.getIntExtra("nowYear", todayYear);
				selectedMonth = intent.getIntExtra("nowMonth", todayMonth);
				selectedDate = intent.getIntExtra("nowDay", todayDate);
				refreshByType(2);
			}
		}
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		activity = act;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LinearLayout02:
			// A second tap while the picker is open is ignored.
			if (datePickerDialog != null && datePickerDialog.isShowing()) {
				return;
			}
			datePickerDialog = new DateTimeWheelDialog(activity, true, selectedYear, selectedMonth, selectedDate);
			datePickerDialog.setTitle(getString(R.string.select_date_title));
			datePickerDialog.setPositiveButton("\t" + getResources().getString(R.string.btn_ok) + "\t", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A lunar pick is converted to a Gregorian year, month and day. When that year
					// is not supported, a toast is shown and the selection is kept. The dialog
					// closes in every case.
					if (datePickerDialog.isGregorian == false) {
						CnNongLiManager cnNongLiManager = new CnNongLiManager();
						long[] gregorian;
						gregorian = cnNongLiManager.nongliToGongli(datePickerDialog.year, datePickerDialog.month,
								datePickerDialog.day, datePickerDialog.isLeap);

						if (!CommonUtils.isSupportedYear((int) gregorian[0])) {
							Toast.makeText(activity, R.string.year_area, Toast.LENGTH_SHORT).show();
						} else {
							selectedYear = (int) gregorian[0];
							selectedMonth = (int) gregorian[1];
							selectedDate = (int) gregorian[2];
							refreshByType(2);
						}
					} else {
						selectedYear = datePickerDialog.year;
						selectedMonth = datePickerDialog.month;
						selectedDate = datePickerDialog.day;
						refreshByType(2);
					}
					datePickerDialog.cancel();
				}
			});
			datePickerDialog.setNegativeButton(getResources().getString(R.string.back2today), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedYear = todayYear;
					selectedMonth = todayMonth;
					selectedDate = todayDate;
					refreshByType(2);
					datePickerDialog.cancel();
				}
			});
			datePickerDialog.show();
			break;
		case R.id.main_backToday_Button01:
			// Ignored mid-swipe, since onEventsUpdated would drop the resulting events anyway.
			if(isScrollingProgrammatically){
				return;
			}
			selectedYear = todayYear;
			selectedMonth = todayMonth;
			selectedDate = todayDate;
			refreshByType(2);
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (activity != null)
			activity = getActivity();

		// One single-thread executor is created per fragment, handed to the popup, and shut down
		// in onDestroy.
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		settings = CalendarSettings.getInstance(activity);
		layoutInflater = activity.getLayoutInflater();
		// The view tree is inflated here with no parent, not in onCreateView, so everything built
		// by initAll survives view re-creation.
		rootView = layoutInflater.inflate(R.layout.fragment_ecalendar2, null);
		readIntentExtras();
		peacockManager = PeacockManager.getInstance(activity, AppConstants.exitPageDir);
		applicationManager = (ApplicationManager) activity.getApplication();
		applicationManager.addListener(calendarListener);
		syncManager = SyncSettings.getInstance(activity.getApplicationContext());
		settingsManager = CalendarPreferences.getInstance(activity.getApplicationContext());
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		// Static reload flags left over from earlier are cleared before the first build.
		needWeatherReload = false;
		needSyncReload = false;

		// Must run last, because initViews needs settings, the intent extras and screenWidth set
		// above.
		initAll();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The same rootView is returned each time, so it is first detached from any earlier
		// parent, since a view can have only one parent.
		if (rootView != null) {
			if (rootView.getParent() != null) {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		if (myDayPage != null) {
			myDayPage.onDestroy();
		}

		if (AppConstants.isDebug) {
			AppConstants.isDebug = false;
		}
		// syncReceiver is set only once message 200 has run, one second after creation. An
		// unregister failure is swallowed so the rest of teardown still runs.
		try {
			if (syncReceiver != null) {
				activity.unregisterReceiver(syncReceiver);
			}
		} catch (Exception e) {
		}

		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();
			executor = null;
		}
		if (monthPage != null) {
			monthPage.onPause();
		}
		if (weekPage != null) {
			weekPage.onPause();
		}
		if (searchBarView != null) {
			searchBarView.unregister();
		}
		// Matches the addListener call in onCreate.
		applicationManager.removeListener(calendarListener);
		super.onDestroy();
	}

	private ApplicationManager.DateChangeListener calendarListener = new ApplicationManager.DateChangeListener() {

		@Override
		public void onDateChanged(int year, int month) {
			if (monthPage != null) {
				monthPage.setSelectedDate(year, month);
			}
			if (weekPage != null) {
				weekPage.setSelectedDate(year, month);
			}
			if (!needMyDayRefresh) {
				if (myDayPage != null) {
					myDayPage.refreshMonth(year, month);
				}
			}
		}
	};

	public void onEvent(FestivalChangedEvent event) {

		// Bursts collapse into one refresh: removing the queued message 12 before posting it again
		// means that three events within 300 ms cause a single forced reload.
		needRefresh = true;
		handler.removeMessages(12);
		handler.sendEmptyMessageDelayed(12, 300);

	}

	public void onEvent(Placeholder placeholder) {
		resumeCalendarPopup();
	}

	/**
	 * Only the SECOND kind triggers a weather load.
	 */
	public void onEvent(Kind kind) {
		if (Kind.Values.SECOND == kind.kind) {
			loadWeatherAsync();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// A page view is reported when the fragment is shown again, in addition to the one
		// reported on each resume.
		if (!hidden) {
			AdEventTracker.reportEvent("page_view", -101, 1);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration at the end of onResume, so shake detection runs only while
		// the fragment is resumed.
		if (sensorManager != null && sensorListener != null)
			sensorManager.unregisterListener(sensorListener);
	}

	@Override
	public void onResume() {
		Calendar calendar = Calendar.getInstance();
		// Only the day of month is compared with todayDate. When it differs, all three today
		// fields are reloaded, month and week get the selected year and month, and the day flow is
		// set to multi-select.
		if (calendar.get(Calendar.DATE) != todayDate) {
			todayYear = calendar.get(Calendar.YEAR);
			todayMonth = calendar.get(Calendar.MONTH) + 1;
			todayDate = calendar.get(Calendar.DATE);
			if (monthPage != null)
				monthPage.setSelectedDate(selectedYear, selectedMonth);
			if (weekPage != null)
				weekPage.setSelectedDate(selectedYear, selectedMonth);
			if (myDayPage != null) {

				myDayPage.setMultiSelect(true);
			}
		}

		int weekStart = settings.getWeekStartMode();
		// A pending full refresh also covers the week-start change and the left/right flags, so
		// those are handled inside it. Otherwise, a changed week start alone relabels the month
		// page and re-lays out the pages.
		if (needMyDayRefresh) {
			pendingLeftRefresh = false;
			pendingRightRefresh = false;
			needMyDayRefresh = false;
			if (lastWeekStartSetting != weekStart && monthPage != null) {
				monthPage.initWeekLabels();
			}
			lastWeekStartSetting = weekStart;
			refreshSyncStatus();
			refreshByType(0);
		} else if (weekStart != lastWeekStartSetting) {
			refreshByType(1);
			if (monthPage != null) {
				monthPage.initWeekLabels();
			}
			if (myDayPage != null) {
				myDayPage.onResume();
			}
			lastWeekStartSetting = weekStart;
		}

		// pendingLeftRefresh resumes the month and week pages; either flag reloads the day flow,
		// and both are cleared.
		if (pendingLeftRefresh || pendingRightRefresh) {
			if (pendingLeftRefresh) {
				if (monthPage != null)
					monthPage.onResume();
				if (weekPage != null)
					weekPage.onResume();
			}
			pendingLeftRefresh = false;
			pendingRightRefresh = false;
			if (myDayPage != null) {
				myDayPage.reloadData();
			}
		}
		if (needWeatherReload) {
			needWeatherReload = false;
			loadWeatherAsync();
		}

		if (needSyncReload) {
			needSyncReload = false;
			onDataReady();
		}

		// The listener is registered on every resume and removed in onPause.
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

		super.onResume();
		AdEventTracker.reportEvent("page_view", -101, 1);
	}

	/**
	 * Type 0 reloads the visible page, marks the other two stale, then loads the month with
	 * needRefresh. Type 1 does the same without the load. Type 2 pushes the selection to the
	 * visible page only, and type 3 adds the load. needRefresh is cleared only after a load,
	 * because types 1 and 2 return early. Other values do nothing.
	 */
	public void refreshByType(int refreshType) {
		int currentItem = viewPager.getCurrentItem();
		int nowViewPage = currentItem % 3;
		switch (refreshType) {
		case 0:
		case 1:
			if (nowViewPage == 0) {
				weekPage.reload();
				// For example, on the month page, type 0 reloads monthPage and marks the week page
				// and day flow stale; the next swipe passes true to their setDate calls and clears
				// the flags.
				needWeekRefresh = false;
				needMonthRefresh = true;
				needMyDayRefresh = true;
			} else if (nowViewPage == 1) {
				monthPage.reload();
				needWeekRefresh = true;
				needMonthRefresh = false;
				needMyDayRefresh = true;
			} else if (nowViewPage == 2) {
				myDayPage.reloadData();
				needWeekRefresh = true;
				needMonthRefresh = true;
				needMyDayRefresh = false;
			}
			if (refreshType != 0) {
				return;
			}
			applicationManager.loadMonth(selectedYear, selectedMonth, selectedDate, needRefresh, true);
			break;
		case 2:
		case 3:
			if (nowViewPage == 0) {
				weekPage.setDate(selectedYear, selectedMonth, selectedDate, needWeekRefresh);
				needWeekRefresh = false;
			} else if (nowViewPage == 1) {
				monthPage.setDate(selectedYear, selectedMonth, selectedDate, needMonthRefresh);
				needMonthRefresh = false;
			} else if (nowViewPage == 2) {
				myDayPage.setSelectedDate(selectedYear, selectedMonth, selectedDate, needMyDayRefresh);
				needMyDayRefresh = false;
			}
			if (refreshType != 3) {
				return;
			}
			applicationManager.loadMonth(selectedYear, selectedMonth, selectedDate, needRefresh, true);
			break;
		default:
			return;
		}
		needRefresh = false;
	}

	class CalendarPagerAdapter extends PagerAdapter {

		/**
		 * Nothing is detached, because the three views are shared across all 603 items and are
		 * re-added by instantiateItem.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public int getCount() {
			// The pager never really holds 603 distinct pages. Item % 3 picks one of three shared
			// views: 0 is weekPage, 1 is monthPage and 2 is myDayPage. Starting near 300 lets the
			// user swipe about 100 cycles in either direction.
			return 603;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			if (position % 3 == 0) {
				view = weekPage.getView();
			} else if (position % 3 == 1) {
				view = monthPage.getView();
			} else if (position % 3 == 2) {
				view = myDayPage.getRootView();
			}

			try {
				((ViewPager) container).addView(view);
				return view;
			} catch (Exception e) {
				((ViewPager) container).removeView(view);
				((ViewPager) container).addView(view);

			}
			return view;
		}

	}

	private class SyncCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each completion refreshes the unsynced count. Only a sync that downloaded data
			// reloads the visible page and sends the follow-up broadcast.
			if (intent.getAction().equals("cn.ralvitor.ecalendar.longshi_SynService_Complete")) {
				refreshSyncStatus();
				int download = intent.getIntExtra("download", 0);
				if (download > 0) {// 有下载数据
					refreshByType(0);

					BroadcastUtils.sendBroadcastAction(activity,
							"cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA");
				}
			}
		}
	}

	// 摇动手机时回到今天
	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			long curTime = System.currentTimeMillis();
			long diffTime = curTime - lastSensorTime;

			// Samples closer than 80 ms apart are skipped without updating the stored values.
			if (diffTime < 80)
				return;

			lastSensorTime = curTime;
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			float dx = x - lastAccelX;
			float dy = y - lastAccelY;
			float dz = z - lastAccelZ;
			lastAccelX = x;
			lastAccelY = y;
			lastAccelZ = z;

			// The speed is the size of the change in acceleration per millisecond, times 10000.
			// For example, a change of 8 over 80 ms gives 8 / 80 * 10000 = 1000 and triggers.
			// lastSensorTime starts at 0, so the first event has a huge diffTime and cannot reach
			// the threshold.
			double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / diffTime * 10000;
			if (speed >= 1000) {
				// A shake while today is already selected does nothing; otherwise today is pushed
				// to the visible page only.
				if (selectedDate == todayDate && selectedMonth == todayMonth && selectedYear == todayYear) {
					return;
				}
				selectedYear = todayYear;
				selectedMonth = todayMonth;
				selectedDate = todayDate;
				refreshByType(2);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	};

}
