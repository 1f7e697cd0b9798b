/*
 * Drives the week screen's pager, a MyFlowView holding three WeekCalendarView pages: the shown
 * week and the weeks before and after it. The constructor inflates the layout, records today's
 * date and builds the pages, either at once or through a task posted 800 ms later. loadWeek
 * fetches the week containing a date from the ApplicationManager singleton, reports and selects
 * the day and, while visible, posts handler message 2. That message fills the neighbouring pages
 * with the weeks seven days earlier and later. Flips and taps rewrite the shared year, month and
 * day fields, and later loads read them; setDate does nothing until setupViews has run.
 */
package cn.ralvitor.ecalendar;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.MyFlowView;
import cn.ralvitor.ecalendar.common.WeekCalendarView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;

public class WeekPageController {
	private Activity activity = null;
	private View rootView;
	private MyFlowView flowView;
	private ApplicationManager appManager = null;

	private CalendarListener listener = null;

	// 当前以及选中的年月日
	private int year;
	private int month;
	/**
	 * Day of month of the selection; the neighbour callbacks read this field when they fire, not
	 * when they were requested.
	 */
	private int day;

	private int currentYear;
	private int currentMonth;
	private int currentDay;

	private PeacockManager peacockManager;

	// 用于判断数据是否有初始化
	private boolean initialized = false;
	// 是否正在加载
	private boolean loading = false;
	// 是否可见
	private boolean visible = false;

	public WeekPageController(Activity activity, boolean immediate, CalendarListener listener, int setYear, int setMonth, int setDay) {
		this.activity = activity;
		this.listener = listener;
		peacockManager = PeacockManager.getInstance(this.activity.getApplicationContext(), AppConstants.exitPageDir);
		rootView = this.activity.getLayoutInflater().inflate(R.layout.main_weekview, null);
		flowView = (MyFlowView) rootView.findViewById(R.id.myflowview);
		flowView.setMyFlowViewListener(flowListener);

		Calendar c = Calendar.getInstance();
		currentYear = c.get(Calendar.YEAR);
		currentMonth = c.get(Calendar.MONTH) + 1;
		currentDay = c.get(Calendar.DAY_OF_MONTH);

		// With immediate, the pages are built now and the controller counts as visible. Otherwise
		// it stays invisible until setVisible(true), and any setDate call before the posted task
		// runs is ignored.
		if (immediate) {
			visible = true;
			setupViews(setYear, setMonth, setDay);
		} else {
			// Field initializers run before the constructor body, so handler is already assigned
			// here.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setupViews(setYear, setMonth, setDay);
				}
			}, 800);
		}
	}

	/**
	 * 初始化三个View
	 */
	private void setupViews(int y, int m, int d) {
		WeekCalendarView v1 = new WeekCalendarView(activity, null);
		v1.setOnItemClickListener(itemClickListener);
		v1.setOnItemLongClickListener(itemLongClickListener);
		WeekCalendarView v2 = new WeekCalendarView(activity, null);
		v2.setOnItemClickListener(itemClickListener);
		v2.setOnItemLongClickListener(itemLongClickListener);
		WeekCalendarView v3 = new WeekCalendarView(activity, null);
		v3.setOnItemClickListener(itemClickListener);
		v3.setOnItemLongClickListener(itemLongClickListener);
		flowView.setViews(v1, v2, v3);

		initialized = true;
		// A zero in any part means today, as in the month controller.
		if (y == 0 || m == 0 || d == 0) {
			y = currentYear;
			m = currentMonth;
			d = currentDay;
		}
		setDate(y, m, d, true);
	}
	
	/**
	 * 加载指定日期所在周的数据
	 */
	private void loadWeek(int y, int m, int d) {

		if (appManager == null) {
			// Uses the manager singleton, where the month controller casts the Application
			// instead.
			appManager = ApplicationManager.getInstance();
		}
		year = y;
		month = m;
		day = d;
		// Cancels a pending neighbour load so only the one posted below runs, 400 ms after this
		// request.
		handler.removeMessages(2);
		// The current page is captured before the request, so the result fills the page that was
		// current when the request was made, even if the user flips meanwhile.
		final WeekCalendarView v = (WeekCalendarView) flowView.getNowSelectView();
		appManager.loadWeekData(y, m, d, new ApplicationManager.DaysLoadListener() {
			@Override
			public void onDaysLoaded(ArrayList<CnDayBean> list, boolean isExpLunar) {
				if (listener != null) {
					CnDayBean matchedDay = null;
					for (CnDayBean model : list) {
						// Matches on the day-of-month field only; the week's month and year are
						// not compared.
						if (model.normalDate == day) {
							matchedDay = model;
							break;
						}
					}
					if (matchedDay != null) {
						listener.onEventsUpdated(0, 0, matchedDay.normalYear, matchedDay.normalMonth, matchedDay.normalDate, matchedDay.chinaYear_cyl, matchedDay.chinaMonth_str,
								matchedDay.chinaDate_str);
					}
				}
				v.setDataAndSelect(list, day); // 设置此周的数据，并选中当前天
			}
		}, handler, true, false);
		
		// While visible, loading is marked and the neighbours are filled 400 ms later; when
		// hidden, loading is cleared.
		if (visible) {
			loading = true;
			handler.sendEmptyMessageDelayed(2, 400);
		} else {
			loading = false;
		}
	}

	/**
	 * 加载上一周的数据
	 */
	private void loadPreviousWeek(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, hence m-1. Subtracting 7 days rolls across month and
		// year ends: day 3 after a 31-day month becomes day 27 of that earlier month.
		c.set(y, m-1, d);
		c.add(Calendar.DAY_OF_MONTH, -7);
		if (appManager == null) {
			appManager = ApplicationManager.getInstance();
		}
		y = c.get(Calendar.YEAR);
		m = c.get(Calendar.MONTH) + 1;
		d = c.get(Calendar.DAY_OF_MONTH);
		// Captured now so the result goes to the page that was the previous page when requested.
		final WeekCalendarView v = (WeekCalendarView) flowView.getPreView();
		appManager.loadWeekData(y, m, d, new ApplicationManager.DaysLoadListener() {
			@Override // 因为上一页的内部item不可见,没必要再触发listener去刷新日历信息了
			public void onDaysLoaded(ArrayList<CnDayBean> list, boolean isExpLunar) {
				v.setDataAndSelect(list, day);
			}
		}, handler, true, false);
	}

	/**
	 * 加载下周数据
	 */
	private void loadNextWeek(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		c.set(y, m-1, d);
		// Adds 7 days with the same rollover: day 28 of a 30-day month becomes day 5 of the next
		// month.
		c.add(Calendar.DAY_OF_MONTH, 7);
		if (appManager == null) {
			appManager = ApplicationManager.getInstance();
		}
		y = c.get(Calendar.YEAR);
		m = c.get(Calendar.MONTH) + 1;
		d = c.get(Calendar.DAY_OF_MONTH);
		final WeekCalendarView v = (WeekCalendarView) flowView.getNextView();
		appManager.loadWeekData(y, m, d, new ApplicationManager.DaysLoadListener() {
			@Override // 因为下一页的内部item不可见,没必要再触发listener去刷新日历信息了
			public void onDaysLoaded(ArrayList<CnDayBean> list, boolean isExpLunar) {
				v.setDataAndSelect(list, day);
			}
		}, handler, true, false);
	}

	/**
	 * 获取View
	 */
	public View getView() {
		return rootView;
	}

	/**
	 * 把年月传给三个View
	 */
	public void setSelectedDate(int year, int month) {
		WeekCalendarView nowView;
		// Passes the same year and month to all three pages, only once the flow view holds three
		// pages.
		if (flowView.hasThreePages()) {
			nowView = (WeekCalendarView) flowView.getNowSelectView();
			nowView.refreshForMonth(year, month);
			nowView = (WeekCalendarView) flowView.getPreView();
			nowView.refreshForMonth(year, month);
			nowView = (WeekCalendarView) flowView.getNextView();
			nowView.refreshForMonth(year, month);
		}
	}

	/**
	 * 设置日期
	 */
	public void setDate(int y, int m, int d, boolean force) {
		if (initialized == false) { // 没有初始化，不予执行
			return;   
		}
		// force always refetches, even when the date is unchanged.
		if (force) {
			// force true 就强制执行加载
			loadWeek(y, m, d);
		} else if (!(d == day && m == month && y == year)) {
			final WeekCalendarView nowView = (WeekCalendarView) flowView.getNowSelectView();
			
			ArrayList<CnDayBean> list = nowView.getData();
			
			CnDayBean hasDay = null;
			// Day 0 is searched as the 1st; here year, month and day must all match.
			int tempDay = d == 0 ? 1 : d;
			for (CnDayBean model : list) {
				if(model.normalDate == tempDay && model.normalMonth == m && model.normalYear == y) {
					hasDay = model;
					break;
				}
			}
			
			if (hasDay == null) {
				loadWeek(y, m, d);
			} else {
				CommonUtils.logInfo("\u5f53\u524d\u663e\u793a\u7684\u5468\u65e0\u9700\u66f4\u65b0");
				// The fields keep d as given, so day 0 reaches selectDayByDate unchanged.
				this.year = y;
				this.month = m;
				this.day = d;
				if (listener != null) {
					listener.onEventsUpdated(0, 0, hasDay.normalYear, hasDay.normalMonth, hasDay.normalDate, hasDay.chinaYear_cyl, hasDay.chinaMonth_str,
							hasDay.chinaDate_str);
				}
				nowView.selectDayByDate(day); // 选中当前天
			}
			
		} else {
			CommonUtils.logInfo("\u5f53\u524d\u663e\u793a\u7684\u5468\u65e0\u9700\u66f4\u65b01");
		}
	}

	/**
	 * 设置是否可见，可见时延时加载上一周和下一周的数据
	 */
	public void setVisible(boolean v) {
		visible = v;
		// Any pending neighbour load is dropped and loading cleared, so a visible controller
		// always re-posts it.
		if (handler.hasMessages(2)) {
			handler.removeMessages(2);
			loading = false;
		}
		// loading stays true after message 2 runs until loadWeek runs while hidden or a pending
		// message is cancelled above, so no new load is posted while it is true.
		if (visible && !loading) {
			handler.sendEmptyMessageDelayed(2, 100);
		}
	}

	/**
	 * 重新加载
	 */
	public void reload() {
		// Refetches the stored date, which also re-posts neighbour loading when visible.
		loadWeek(year, month, day);
	}

	private MyFlowView.FlowListener flowListener = new MyFlowView.FlowListener() {
		@Override
		public void onPageChanged(boolean next) {
			WeekCalendarView nowView = (WeekCalendarView) flowView.getNowSelectView();
			ArrayList<CnDayBean> list = nowView.getData();
			if (list != null) {
				if (list.size() == 0) {
					return;
				}
				// The first entry of the new page sets the fields, and the next neighbour is
				// computed from it, seven days away.
				CnDayBean model = list.get(0);
				year = model.normalYear;
				month = model.normalMonth;
				day = model.normalDate;
				if (!next) {
					loadPreviousWeek(year, month, model.normalDate);
				} else {
					loadNextWeek(year, month, model.normalDate);
				}

				int dayChecked = day == 0 ? model.normalDate : day;
				if (listener != null) {
					CnDayBean matchedDay = null;
					// If the page's first entry is in the current month and the week contains
					// today, today is selected and reported; otherwise the day taken from the
					// first entry is matched.
					if (year == currentYear && month == currentMonth) {
						for (CnDayBean dayModel : list) {
							if (dayModel.normalMonth == currentMonth && dayModel.normalDate == currentDay) {
								day = currentDay;
								matchedDay = dayModel;
								break;
							}
						}
					}
					if (matchedDay == null) {
						for (CnDayBean dayModel : list) {
							if (dayModel.normalDate == dayChecked ) {
								matchedDay = dayModel;
								break;
							}
						}
					}
					if (matchedDay != null) {
						listener.onEventsUpdated(0, 0, matchedDay.normalYear, matchedDay.normalMonth, matchedDay.normalDate, matchedDay.chinaYear_cyl, matchedDay.chinaMonth_str,
								matchedDay.chinaDate_str);
					}
				}
				// Selects by the day field, which is today only when the branch above matched it.
				nowView.selectDayByDate(day);
			}
		}

		@Override
		public boolean canFlipNext() {
			return true;
		}

		@Override
		public boolean canFlipPrevious() {
			return true;
		}
	};

	private WeekCalendarView.OnItemClickListener itemClickListener = new WeekCalendarView.OnItemClickListener() {
		@Override
		public void onItemClick(int position) {
			// position is an index into the current page's data; pages with no data yet ignore the
			// tap.
			WeekCalendarView nowView = (WeekCalendarView) flowView.getNowSelectView();
			ArrayList<CnDayBean> list = nowView.getData();
			if (list == null) {
				return;
			}
			CnDayBean date = list.get(position);
			year = date.normalYear;
			month = date.normalMonth;
			WeekPageController.this.day = date.normalDate;
			if (listener != null) {
				// Passes 1 as the second argument, where the load and flip paths pass 0.
				listener.onEventsUpdated(0, 1, date.normalYear, date.normalMonth, date.normalDate, date.chinaYear_cyl, date.chinaMonth_str, date.chinaDate_str);
			}
		}
	};

	private WeekCalendarView.OnItemLongClickListener itemLongClickListener = new WeekCalendarView.OnItemLongClickListener() {
		@Override
		public void onItemLongClick(int position) {
			WeekCalendarView nowView = (WeekCalendarView) flowView.getNowSelectView();
			ArrayList<CnDayBean> list = nowView.getData();
			if (list == null) {
				return;
			}
			CnDayBean date = list.get(position);
			if (listener != null) {
				// Hands the whole day bean to onDaySelected without changing the selection fields.
				listener.onDaySelected(date);
			}
		}
	};

	/**
	 * 内部的Handler,用于延时加载上一周和下一周的数据
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// Loads the weeks seven days either side of the stored selection as it stands when
				// the message runs.
				loading = true;
				loadNextWeek(year, month, day);
				loadPreviousWeek(year, month, day);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 清除三个View加载的图片
	 */
	public void onPause() {
		WeekCalendarView weekView;
		// Clears cached bitmaps on all three pages, only when the flow view has three pages.
		if (flowView.hasThreePages()) {
			weekView = (WeekCalendarView) flowView.getNowSelectView();
			weekView.clearBitmapCache();
			weekView = (WeekCalendarView) flowView.getNextView();
			weekView.clearBitmapCache();
			weekView = (WeekCalendarView) flowView.getPreView();
			weekView.clearBitmapCache();
		}
	}

	public void redraw() {
		WeekCalendarView weekView = (WeekCalendarView) flowView.getNowSelectView();
		// Checked for null because the pages may not exist yet when setupViews was delayed.
		if (weekView != null) {
			weekView.invalidate();
		}
	}

	public void onResume() {
		WeekCalendarView weekView;
		// Refreshes settings on all three pages under the same three-page guard as onPause.
		if (flowView.hasThreePages()) {
			weekView = (WeekCalendarView) flowView.getNowSelectView();
			weekView.refreshSettings();
			weekView = (WeekCalendarView) flowView.getNextView();
			weekView.refreshSettings();
			weekView = (WeekCalendarView) flowView.getPreView();
			weekView.refreshSettings();
		}
	}
}
