/*
 * Drives the day-by-day page: a three-page flow view holds the previous, selected and next day,
 * and a week strip above it follows the selected date. setSelectedDate and reloadData fill the
 * center page at once from ApplicationManager's day data. A message on the handler then loads both
 * neighbours after a short delay and retries until those pages report ready. On a swipe,
 * onPageChanged takes the selection from the new center page and reloads only the side that came
 * into view. The visible and pendingRefresh flags decide when neighbour loads are queued or
 * dropped, and onDestroy clears the handler and stops the executor the pages share.
 */
package cn.ralvitor.ecalendar.myday;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.CalendarListener;
import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.TaskCategoryBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.MyFlowView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MydayFlowController {
	float screenWidth;
	float contentHeight;

	private View rootView;

	/**
	 * 活动的上下文
	 */
	private Activity activity;

	private LinearLayout weekArea;

	private FlipWeekView pagerView;

	/**
	 * 当前选择的天
	 */
	private int selectedYear = 0;
	private int selectedMonth = 0;
	private int selectedDay = 0;

	/**
	 * 当前日（实际）
	 */
	private int todayYear;
	private int todayMonth;
	private int todayDay;

	/**
	 * 前一天
	 */
	private int prevYear;
	private int prevMonth;
	private int prevDay;

	/**
	 * 后一天
	 */
	private int nextYear;
	private int nextMonth;
	private int nextDay;

	/**
	 * 五种事务分类标识
	 */
	private TaskCategoryBean[] taskCategories = new TaskCategoryBean[5];

	private Typeface typeface;

	private String yearLabel;
	private String monthLabel;
	private String dayLabel;

	/**
	 * 农历管理对象
	 */
	private CnNongLiManager lunarManager;

	/**
	 * 单线程池
	 */
	private ExecutorService executor;

	/**
	 * 当前选择的日期对应的农历对象
	 */
	private CnDayBean selectedDayBean = null;

	/**
	 * Passed unchanged to every setDayData call; this class never fills it itself.
	 */
	ArrayList<EcalendarTableDataBean> selectedDataList = new ArrayList<EcalendarTableDataBean>();
	
	/**
	 * Shared by all three pages: fillDayData clears and refills this one list on each call instead
	 * of making a new one.
	 */
	ArrayList<EcalendarTableDataBean> dataList;

	private CalendarListener calendarListener = null;

	private ApplicationManager appManager = null;

	/**
	 * True while the day page is on screen; set by the constructor and onSelected, it gates
	 * listener callbacks and the delayed neighbour load.
	 */
	public boolean visible = false;
	/**
	 * True once a neighbour load is queued or has run for the current selection; onSelected queues
	 * a new load only while it is false.
	 */
	private boolean pendingRefresh = false;

	public MyFlowView flowView;

	public MydayFlowController(Activity activity, boolean fromActivity, CalendarListener calendarListener,
							   final int year, final int month, final int day, ViewPager viewPager, FlowChangeListener changeListener) {
		// context must be set before initViews, because initCategories inside it builds the
		// categories from context.
		this.activity = activity;
		this.changeListener = changeListener;
		this.context = activity.getApplicationContext();
		this.calendarListener = calendarListener;
		initViews();
		// initDates runs before the pages are built, since initFlowViews creates them for its
		// previous, today and next dates.
		initDates();
		// 创建星期View
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.dipToPx(context,
				80) - 1);
		// The week strip gets the requested date and the view pager, and is placed in weekArea at
		// 80 dp minus one pixel high.
		pagerView = new FlipWeekView(this.activity, calendarListener, year, month, day, viewPager);
		weekArea.addView(pagerView.getView(), params);

		// From an activity the pages are built at once; otherwise the build is put off 500 ms on
		// the handler, and visible starts false so the first selection neither notifies
		// calendarListener nor queues neighbour loads.
		if (fromActivity) {
			visible = true;
			this.initFlowViews();
			// The requested date is used only if all three parts are non-zero; otherwise today's
			// date from initDates is selected.
			if (year != 0 && month != 0 && day != 0)
				setSelectedDate(year, month, day, true);
			else
				setSelectedDate(todayYear, todayMonth, todayDay, true);
		} else {
			visible = false;
			// handler is an instance field set up before this constructor body runs, so it can be
			// used here, and onDestroy's removeCallbacksAndMessages also cancels this Runnable if
			// it has not run yet.
			handler.postDelayed(new Runnable() {
				public void run() {
					initFlowViews();
					if (year != 0 && month != 0 && day != 0)
						setSelectedDate(year, month, day, true);
					else
						setSelectedDate(todayYear, todayMonth, todayDay, true);
				}
			}, 500L);
		}
	}

	private float flowHeight = 0;
	private int currentIndex = 0;

	/**
	 * 将某天的数据刷新到第index个view上（0：前一天，1：当天，2：后一天）
	 */
	private void refreshDayView(final int year, final int month, final int day, boolean mustChange, CnDayBean db,
			int index, boolean inclineDataRefresh, boolean changeDefaultQueryData) {
		if (lunarManager == null)
			lunarManager = new CnNongLiManager();
		MydayView2 changedView = null;
		// An index other than 0, 1 or 2, or a null page, leaves changedView null and the method
		// returns without changes.
		switch (index) {
		case 0:
			changedView = (MydayView2) flowView.getPreView();
			break;
		case 1:
			changedView = (MydayView2) flowView.getNowSelectView();
			break;
		case 2:
			changedView = (MydayView2) flowView.getNextView();
			break;
		}
		if (changedView == null)
			return;
		// With inclineDataRefresh true only the list data is replaced and the page keeps its day
		// info; refreshMonth passes true, while the handler, the swipe listener and the selection
		// paths pass false.
		if (!inclineDataRefresh) {
			changedView.setMydayInfo2View(db);
		}

		fillDayData(changedView, db, index, changeDefaultQueryData);
	}

	/**
	 * 填充view中的日程数据
	 */
	private void fillDayData(MydayView2 changedView, CnDayBean db, int index, boolean changeDefaultQueryData) {
		if (dataList == null) {
			dataList = new ArrayList<EcalendarTableDataBean>();
		} else {
			dataList.clear();
		}

		// db must not be null, and its oneDayAllData must not be null either, since addAll throws
		// on a null collection.
		ArrayList<EcalendarTableDataBean> daysData = db.oneDayAllData;
		dataList.addAll(daysData);

		changedView.setDayData(dataList, selectedDataList, db, index, changeDefaultQueryData);
	}

	/**
	 * 加载某天后一天的数据到后一个view上
	 */
	private void loadNextDay(int year, int month, int day, boolean changeSetData) {
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, so month - 1 goes in and + 1 comes out; add rolls over
		// month and year ends, e.g. month 12 day 31 of year y gives month 1 day 1 of year y+1.
		calendar.set(year, month - 1, day);
		calendar.add(Calendar.DATE, 1);
		int y = calendar.get(Calendar.YEAR);
		int m = calendar.get(Calendar.MONTH) + 1;
		int d = calendar.get(Calendar.DATE);
		// The following day's bean from ApplicationManager fills page 2, with
		// changeDefaultQueryData true.
		CnDayBean db = appManager.getDay(y, m, d, true);
		refreshDayView(y, m, d, false, db, 2, changeSetData, true);
	}

	/**
	 * 加载某天前一天的数据到前一个view上
	 */
	private void loadPreviousDay(int year, int month, int day, boolean changeSetData) {

		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, day);
		// Rolling back works the same way: month 3 day 1 gives the last day of month 2, which is
		// 28 or 29 depending on the year.
		calendar.add(Calendar.DATE, -1);
		int y = calendar.get(Calendar.YEAR);
		int m = calendar.get(Calendar.MONTH) + 1;
		int d = calendar.get(Calendar.DATE);
		CnDayBean db = appManager.getDay(y, m, d, true);

		refreshDayView(y, m, d, false, db, 0, changeSetData, true);
	}

	/**
	 * 计算今天及前后一天的日期
	 */
	private void initDates() {
		Calendar c = Calendar.getInstance();
		todayYear = c.get(Calendar.YEAR);
		todayMonth = c.get(Calendar.MONTH) + 1;
		todayDay = c.get(Calendar.DATE);
		c.add(Calendar.DATE, -1);
		prevYear = c.get(Calendar.YEAR);
		prevMonth = c.get(Calendar.MONTH) + 1;
		prevDay = c.get(Calendar.DATE);
		// The same Calendar moved back one day is moved forward two, so it ends on the day after
		// today.
		c.add(Calendar.DATE, 2);
		nextYear = c.get(Calendar.YEAR);
		nextMonth = c.get(Calendar.MONTH) + 1;
		nextDay = c.get(Calendar.DATE);
	}

	private void initFlowViews() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Page height is the display height less 198 dp and the status bar; e.g. a 1920 px display
		// at density 3 with a 72 px status bar gives 1920 - 594 - 72 = 1254.
		flowHeight = display.getHeight() - CommonUtils.dipToPx(activity, 198) - CommonUtils.getStatusBarHeight(activity);

		long startTime = System.currentTimeMillis();
		// Pages start on the dates from initDates, not on the selected date; setSelectedDate later
		// refills the center page and the handler refills the sides. All three share the executor
		// and dataChangedListener.
		MydayView2 prevDayView = new MydayView2(activity, null, flowView, executor, activity, prevYear, prevMonth,
				prevDay, false, calendarListener, (int) flowHeight);
		prevDayView.setMydayDataChangedListener(dataChangedListener);

		MydayView2 todayView = new MydayView2(activity, null, flowView, executor, activity, todayYear, todayMonth,
				todayDay, true, calendarListener, (int) flowHeight);
		todayView.setMydayDataChangedListener(dataChangedListener);

		MydayView2 nextDayView = new MydayView2(activity, null, flowView, executor, activity, nextYear, nextMonth, nextDay,
				false, calendarListener, (int) flowHeight);
		nextDayView.setMydayDataChangedListener(dataChangedListener);

		// The center page starts in the hidden show state until onSelected or a swipe marks it
		// visible.
		flowView.setViews(prevDayView, todayView, nextDayView);
		((MydayView2) flowView.getNowSelectView()).setShowState(false, true, "初始化init");

		CommonUtils.log("初始化我的一天3个view=======================" + (System.currentTimeMillis() - startTime));
	}

	private void initViews() {
		if (appManager == null)
			appManager = (ApplicationManager) activity.getApplication();
		initCategories();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// contentHeight is the screen height less 24 dp in pixels, e.g. densityDpi 480 gives 480 *
		// 24 / 160 = 72 px taken off.
		contentHeight = metrics.heightPixels - (metrics.densityDpi * 24.0F / 160.0F);
		screenWidth = metrics.widthPixels;
		typeface = Typeface.createFromAsset(activity.getAssets(), "etouch_cg.ttf");
		yearLabel = activity.getResources().getString(R.string.str_year);
		monthLabel = activity.getResources().getString(R.string.str_month);
		dayLabel = activity.getResources().getString(R.string.str_day);
		// This one single-thread executor is shared by all three pages, and onDestroy shuts it
		// down.
		executor = Executors.newSingleThreadExecutor();
		rootView = LayoutInflater.from(activity).inflate(R.layout.mainmydayview2, null, false);
		flowView = (MyFlowView) rootView.findViewById(R.id.myflowview);

		flowView.setMyFlowViewListener(flowListener);
		weekArea = (LinearLayout) rootView.findViewById(R.id.ll_weekArea);
	}

	public View getRootView() {
		return rootView;
	}

	private void initCategories() {
		taskCategories[0] = new TaskCategoryBean(context, 1000);
		taskCategories[1] = new TaskCategoryBean(context, -1);
		taskCategories[2] = new TaskCategoryBean(context, 1003);
		taskCategories[3] = new TaskCategoryBean(context, 1004);
		taskCategories[4] = new TaskCategoryBean(context, 1005);
	}

	/**
	 * 获取mydayview
	 */
	public MydayView2 getMydayView(int index) {
		// Returns null when the flow view is missing or index is outside 0 to 2.
		if (flowView != null) {
			View view = null;
			switch (index) {
				case 0:
					view = flowView.getPreView();
					break;
				case 1:
					view = flowView.getNowSelectView();
					break;
				case 2:
					view = flowView.getNextView();
					break;
			}
			return ((MydayView2) view);
		} else {
			return null;
		}
	}

	/**
	 * 刷新该月份中已显示的天的数据
	 */
	public void refreshMonth(int year, int month) {
		boolean isRefresh = false;
		// Runs only when the flow view holds all three pages, since each page's dayBean is read.
		if (flowView.hasThreePages()) {
			MydayView2 currentView = ((MydayView2) flowView.getNowSelectView());
			MydayView2 preView = ((MydayView2) flowView.getPreView());
			MydayView2 nextView = ((MydayView2) flowView.getNextView());
			if (currentView.dayBean.normalYear == year && currentView.dayBean.normalMonth == month) {
				// The center page is refreshed with inclineDataRefresh true, so only its list is
				// replaced.
				selectedDayBean = appManager.getDay(year, month, selectedDay, true);
				refreshDayView(selectedYear, selectedMonth, selectedDay, true, selectedDayBean, 1, true, false);
				isRefresh = true;
			}
			if (preView.dayBean.normalYear == year && preView.dayBean.normalMonth == month) {
				// A side page that is not ready is skipped, but isRefresh is still set so the week
				// strip is refreshed.
				if (preView.isViewReady)
					this.loadPreviousDay(selectedYear, selectedMonth, selectedDay, true);
				isRefresh = true;
			}
			if (nextView.dayBean.normalYear == year && nextView.dayBean.normalMonth == month) {
				if (nextView.isViewReady) {
					this.loadNextDay(selectedYear, selectedMonth, selectedDay, true);
				}
				isRefresh = true;
			}
		}
		// The week strip is refreshed once if any page showed a day in that month.
		if (isRefresh)
			pagerView.refreshWeeks(year, month);
	}

	/**
	 * 设置被选择的日期
	 */
	public void setSelectedDate(int y, int m, int d, boolean dataChanged) {
		// An all-zero date means no date and is ignored.
		if (y == 0 && m == 0 && d == 0)
			return;
		// Selecting the date already shown does nothing unless dataChanged forces a reload.
		if (!dataChanged && y == selectedYear && m == selectedMonth && d == selectedDay) {
			CommonUtils.log("当前显示的天无需更新");
			return;
		}
		// Any queued neighbour load is dropped, so only the one queued at the end of this call
		// remains.
		handler.removeMessages(1);
		selectedYear = y;
		selectedMonth = m;
		selectedDay = d;

		selectedDayBean = appManager.getDay(selectedYear, selectedMonth, selectedDay, true);
		refreshDayView(selectedYear, selectedMonth, selectedDay, false, selectedDayBean, 1, false, true);

		// calendarListener hears of the change only while the page is visible; it gets the fixed
		// codes 2 and 0, then the bean's normal and china date fields.
		if (calendarListener != null && visible)
			calendarListener.onEventsUpdated(2, 0, selectedDayBean.normalYear,
					selectedDayBean.normalMonth, selectedDayBean.normalDate, selectedDayBean.chinaYear_cyl,
					selectedDayBean.chinaMonth_str, selectedDayBean.chinaDate_str);
		if (pagerView != null)
			pagerView.showWeekDirect(selectedYear, selectedMonth, selectedDay, true);

		// While visible the side pages are filled 300 ms later; while hidden pendingRefresh is
		// cleared so that onSelected queues the load once the page is shown.
		if (visible) {
			pendingRefresh = true;
			handler.sendEmptyMessageDelayed(1, 300L);
		} else {
			pendingRefresh = false;
		}
	}

	public void setMultiSelect(boolean isDoubleSelect) {
		// Only the week strip reacts to the multi-select mode.
		if (pagerView != null)
			pagerView.refreshToday(isDoubleSelect);
	}

	/**
	 * MyDay可见状态变化
	 */
	public void onSelected(boolean isVisible, boolean flipLeft, String from) {
		visible = isVisible;
		if (pagerView != null)
			pagerView.setVisibleToUser(visible);
		CommonUtils.log("isViewShow---onSelected:" + visible + "---main我的一天fromWhere:" + from);
		// If no load is queued, pendingRefresh keeps its value: true after a load has run, false
		// when the page was hidden at selection time.
		if (handler.hasMessages(1)) {
			handler.removeMessages(1);
			pendingRefresh = false;
		}

		if (flowView != null) {
			MydayView2 currentView = ((MydayView2) flowView.getNowSelectView());
			MydayView2 preView = ((MydayView2) flowView.getPreView());
			MydayView2 nextView = ((MydayView2) flowView.getNextView());

			// Only the center page takes the new visibility; the side pages are always marked
			// hidden.
			if (currentView != null)
				currentView.setShowState(isVisible, flipLeft, "onSelected");

			if (preView != null)
				preView.setShowState(false, flipLeft, "onSelected");

			if (nextView != null)
				nextView.setShowState(false, flipLeft, "onSelected");
		}

		// A load removed above is queued again here; once the handler has run, pendingRefresh
		// stays true and the loaded neighbours are kept.
		if (visible && !pendingRefresh)
			handler.sendEmptyMessageDelayed(1, 400L);
	}

	public void onResume() {
		if (pagerView != null)
			pagerView.updateWeekdayLabels();
	}

	/**
	 * 重新加载数据
	 */
	public void reloadData() {
		CommonUtils.log("e", "ace", "重新加载数据:" + selectedYear + "-" + selectedMonth + "-" + selectedDay);
		// A zero part means nothing has been selected yet, so today is selected through
		// setSelectedDate.
		if (selectedDay == 0 || selectedMonth == 0 || selectedYear == 0) {
			setSelectedDate(todayYear, todayMonth, todayDay, true);
		} else {
			// Same steps as setSelectedDate, but it always reloads, passes changeDefaultQueryData
			// false and does not drop a queued neighbour load first.
			selectedDayBean = appManager.getDay(selectedYear, selectedMonth, selectedDay, true);
			refreshDayView(selectedYear, selectedMonth, selectedDay, true, selectedDayBean, 1, false, false);
			if (calendarListener != null && visible)
				calendarListener.onEventsUpdated(2, 0, selectedDayBean.normalYear,
						selectedDayBean.normalMonth, selectedDayBean.normalDate, selectedDayBean.chinaYear_cyl,
						selectedDayBean.chinaMonth_str, selectedDayBean.chinaDate_str);
			if (pagerView != null)
				pagerView.showWeekDirect(selectedYear, selectedMonth, selectedDay, true);

			if (visible) {
				pendingRefresh = true;
				handler.sendEmptyMessageDelayed(1, 300L);
			} else {
				pendingRefresh = false;
			}
		}
	}

	public void onDestroy() {
		// Clearing every callback and message first keeps the deferred page build and any
		// neighbour load from touching pages that are being released.
		handler.removeCallbacksAndMessages(null);
		if (flowView != null) {
			MydayView2 preView = ((MydayView2) flowView.getPreView());
			MydayView2 nextView = ((MydayView2) flowView.getNextView());
			MydayView2 nowSelectView = ((MydayView2) flowView.getNowSelectView());
			if (preView != null)
				preView.release();
			if (nextView != null)
				nextView.release();
			if (nowSelectView != null)
				nowSelectView.release();
		}

		if (executor != null) {
			// shutdown lets tasks already submitted finish but rejects new ones.
			executor.shutdown();
		}
	}

	public void onPause() {
		if (flowView != null) {
			MydayView2 nowSelectView = ((MydayView2) flowView.getNowSelectView());
			MydayView2 preView = ((MydayView2) flowView.getPreView());
			MydayView2 nextView = ((MydayView2) flowView.getNextView());
			if (nowSelectView != null)
				nowSelectView.refreshWeather();
			if (preView != null)
				preView.refreshWeather();
			if (nextView != null)
				nextView.refreshWeather();
		}
	}

	// 加载前后两天的数据，前后view未准备好时每100毫秒重试
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				// pendingRefresh is set as soon as the message is handled, so onSelected will not
				// queue another load while this one is still retrying.
				pendingRefresh = true;
				MydayView2 preView = ((MydayView2) flowView.getPreView());
				MydayView2 nextView = ((MydayView2) flowView.getNextView());
				// If either side page is null the message is dropped without a retry.
				if (preView != null && nextView != null) {
					if (preView.isViewReady && nextView.isViewReady) {
						// Both sides load around the selection as it stands when the message runs,
						// not as it was when it was sent.
						loadNextDay(selectedYear, selectedMonth, selectedDay, false);
						loadPreviousDay(selectedYear, selectedMonth, selectedDay, false);
					} else {
						// Retries every 100 ms with no limit until both pages are ready or the
						// handler is cleared.
						sendEmptyMessageDelayed(1, 100);
					}
				}
			}
			super.handleMessage(msg);
		};
	};

	private MyFlowView.FlowListener flowListener = new MyFlowView.FlowListener() {

		@Override
		public void onPageChanged(boolean isNext) {
			// The flow view has already moved when this runs, so these are the pages after the
			// swipe.
			MydayView2 nowSelectView = ((MydayView2) flowView.getNowSelectView());
			MydayView2 preView = ((MydayView2) flowView.getPreView());
			MydayView2 nextView = ((MydayView2) flowView.getNextView());

			nowSelectView.setShowState(true, true, "MyFlowViewHorizontalListener---OnSelectChanged");
			preView.setShowState(false, true, "MyFlowViewHorizontalListener---OnSelectChanged");
			nextView.setShowState(false, true, "MyFlowViewHorizontalListener---OnSelectChanged");
			// Only the center page's list is enabled.
			nowSelectView.listView.setEnabled(true);
			preView.listView.setEnabled(false);
			nextView.listView.setEnabled(false);

			// The previous page's list is positioned past its last item, and the next page's list
			// at its top.
			if (preView.adapter != null)
				preView.listView.setSelection(preView.adapter.getCount() + 3);
			else
				preView.listView.setSelection(0);
			nextView.listView.setSelection(0);

			// The selection is taken from the new center page's bean rather than computed from the
			// old selection.
			selectedDayBean = nowSelectView.dayBean;
			selectedYear = selectedDayBean.normalYear;
			selectedMonth = selectedDayBean.normalMonth;
			selectedDay = selectedDayBean.normalDate;
			// Only the page that came into view is refilled: a swipe to the next day reloads page
			// 2 with the day after, and any other swipe reloads page 0 with the day before.
			if (!isNext)
				loadPreviousDay(selectedYear, selectedMonth, selectedDay, false);
			else
				loadNextDay(selectedYear, selectedMonth, selectedDay, false);
			// Unlike setSelectedDate, the listener is told even when visible is false.
			if (calendarListener != null)
				calendarListener.onEventsUpdated(2, 0, selectedDayBean.normalYear,
						selectedDayBean.normalMonth, selectedDayBean.normalDate, selectedDayBean.chinaYear_cyl,
						selectedDayBean.chinaMonth_str, selectedDayBean.chinaDate_str);
			if (pagerView != null)
				pagerView.showWeekDirect(selectedYear, selectedMonth, selectedDay, false);
		}

		@Override
		public boolean canFlipNext() {
			// Whether a swipe may start is left to the current page.
			return ((MydayView2) flowView.getNowSelectView()).getIsCanUpFlip();
		}

		@Override
		public boolean canFlipPrevious() {
			return ((MydayView2) flowView.getNowSelectView()).getIsCanDownFlip();
		}
	};
	private FlowChangeListener changeListener;
	private Context context;

	public interface FlowChangeListener {
		public void onChanged();
	}

	/**
	 * Only onLoadMore acts, passing the event to the FlowChangeListener given to the constructor;
	 * scroll and data-change events are ignored.
	 */
	MydayView2.MydayDataListener dataChangedListener = new MydayView2.MydayDataListener() {

		@Override
		public void onScroll(int firstVisibleItem) {

		}

		@Override
		public void onDataChanged() {
		}

		@Override
		public void onLoadMore() {
			if (changeListener != null) {
				changeListener.onChanged();
			}
		}
	};
}
