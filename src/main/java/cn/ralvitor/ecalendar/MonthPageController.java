/*
 * Drives the month screen's pager, a MyFlowView holding three MyMonthView pages: the shown month
 * in the middle and the months before and after it on either side. The constructor inflates the
 * layout, labels the weekday header from the week-start setting, records today's date and calls
 * setupViews. setupViews builds the pages and force-loads a date, using today if any part is zero.
 * loadMonth fetches the shown month asynchronously, reports the selected day to the
 * CalendarListener and, while visible, posts handler message 2, which fills the neighbouring
 * pages. Page flips and day taps rewrite the shared year, month and day fields, and later loads
 * read them.
 */
package cn.ralvitor.ecalendar;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.MyFlowView;
import cn.ralvitor.ecalendar.common.MyMonthView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 主界面中，月布局的控制类，包含三个Item
 */
public class MonthPageController {
	private Activity activity = null;
	private View rootView;
	private MyFlowView flowView;
	private ApplicationManager appManager = null;

	/**
	 * Seven weekday header labels, left to right; initWeekLabels sets their text from the
	 * week-start mode.
	 */
	private TextView[] weekLabels = new TextView[7];
	CalendarSettings settings;

	/**
	 * Receives onEventsUpdated and onDaySelected; every call site checks it for null first.
	 */
	private CalendarListener listener = null;

	// 当前以及选中的年月日
	private int year;
	private int month;
	/**
	 * Zero means no day chosen; loadMonth then selects today when the shown month is the current
	 * month, otherwise the 1st.
	 */
	private int day;

	// 当前日期
	private int currentYear;
	/**
	 * These three are set only in the constructor, so "today" stays fixed for the life of this
	 * controller.
	 */
	private int currentMonth;
	private int currentDay;

	// 用于判断数据是否有初始化
	private boolean initialized = false;
	// 是否正在加载
	private boolean loading = false;
	// 是否可见
	private boolean visible = false;

	public MonthPageController(Activity activity, boolean immediate, CalendarListener listener, int setYear, int setMonth, int setDay) {
		this.activity = activity;
		this.listener = listener;
		settings = CalendarSettings.getInstance(activity);
		rootView = this.activity.getLayoutInflater().inflate(R.layout.main_monthview2, null);

		weekLabels[0] = (TextView) rootView.findViewById(R.id.textView6);
		weekLabels[1] = (TextView) rootView.findViewById(R.id.textView7);
		weekLabels[2] = (TextView) rootView.findViewById(R.id.textView8);
		weekLabels[3] = (TextView) rootView.findViewById(R.id.textView9);
		weekLabels[4] = (TextView) rootView.findViewById(R.id.textView10);
		weekLabels[5] = (TextView) rootView.findViewById(R.id.textView11);
		weekLabels[6] = (TextView) rootView.findViewById(R.id.textView12);
		// Must run after all seven labels and settings are assigned above, since it reads both.
		initWeekLabels();

		flowView = (MyFlowView) rootView.findViewById(R.id.myflowview);
		flowView.setMyFlowViewListener(flowListener);

		Calendar c = Calendar.getInstance(); // 获取当前日期
		currentYear = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so +1 gives the 1–12 months used everywhere else here
		// (index 2 becomes month 3).
		currentMonth = c.get(Calendar.MONTH) + 1;
		currentDay = c.get(Calendar.DAY_OF_MONTH);

		// Set before setupViews so the first load notifies the listener and schedules the
		// neighbouring months.
		visible = true;
		setupViews(setYear, setMonth, setDay);
	}

	/**
	 * 初始化三个View
	 */
	private void setupViews(int y, int m, int d) {
		// All three pages share the same listeners, so each handler asks flowView for the current
		// page instead of remembering a page.
		MyMonthView v1 = new MyMonthView(activity);
		v1.setOnItemClickListemer(monthClickListener);
		v1.setOnItemLongClickListemer(monthLongClickListener);
		MyMonthView v2 = new MyMonthView(activity);
		v2.setOnItemClickListemer(monthClickListener);
		v2.setOnItemLongClickListemer(monthLongClickListener);
		MyMonthView v3 = new MyMonthView(activity);
		v3.setOnItemClickListemer(monthClickListener);
		v3.setOnItemLongClickListemer(monthLongClickListener);
		flowView.setViews(v1, v2, v3);

		// Set before setDate, which does nothing while this flag is false.
		initialized = true;
		if (y == 0 || m == 0 || d == 0) {
			y = currentYear;
			m = currentMonth;
			d = currentDay;
		}
		// force makes loadMonth run even when the fields already hold this year and month.
		setDate(y, m, d, true);
	}

	/**
	 * 加载上个月的数据
	 */
	private void loadPreviousMonth(int y, int m) {
		// January wraps to December of the year before; an unsupported year shows a toast and
		// loads nothing. E.g. (y, 1) requests (y-1, 12), while (y, 7) requests (y, 6).
		if (m == 1) {
			if (CommonUtils.isSupportedYear(y - 1)==false) {
				Toast.makeText(activity, R.string.year_area, Toast.LENGTH_SHORT).show();
				return;
			}
			y--;
			m = 12;
		} else {
			m--;
		}
		// The manager is taken lazily from the Application object the first time any load needs
		// it.
		if (appManager == null) {
			appManager = (ApplicationManager) activity.getApplication();
		}
		appManager.loadMonthAsync(y, m, new ApplicationManager.DaysLoadListener() {
			@Override
			public void onDaysLoaded(ArrayList<CnDayBean> list, boolean isExpLunar) {
				MyMonthView preView = (MyMonthView) flowView.getPreView();
				preView.setData(list, 1); // 上个月默认选中第一天
			}
		}, handler, true);
	}

	/**
	 * 加载指定月的数据
	 */
	private void loadMonth(int y, int m, int d) {
		// The fields keep d as given, including 0; only the local d is replaced by the default
		// below.
		year = y;
		month = m;
		day = d;
		// Picks the day to report: with d = 0, a month other than the current one gives 1, and the
		// current month gives today.
		if (d == 0) {
			if (year == currentYear && month == currentMonth) {
				d = currentDay;
			} else {
				d = 1;
			}
		}
		if (appManager == null) {
			appManager = (ApplicationManager) activity.getApplication();
		}
		// A final copy is needed so the anonymous callback can read the chosen day.
		final int dayChecked = d;
		appManager.loadMonthAsync(year, month, new ApplicationManager.DaysLoadListener() {
			@Override
			public void onDaysLoaded(ArrayList<CnDayBean> list, boolean isExpLunar) {
				// The listener is told only if the loaded list has an entry whose day of month
				// matches and the page is visible.
				if (listener != null) {
					CnDayBean matchedDay = null;
					for (CnDayBean model : list) {
						if (model.normalDate == dayChecked) {
							matchedDay = model;
							break;
						}
					}
					if (matchedDay != null) {
						if (visible)
							listener.onEventsUpdated(1, 0, matchedDay.normalYear, matchedDay.normalMonth, matchedDay.normalDate, matchedDay.chinaYear_cyl, matchedDay.chinaMonth_str,
									matchedDay.chinaDate_str);
					}
				}
				MyMonthView nowView = (MyMonthView) flowView.getNowSelectView();
				nowView.setData(list, day); // 设置此月的数据，并选中当前天
			}
		}, handler, true);
		
		// While visible, message 2 fills the previous and next pages 400 ms after this request.
		if (visible) {
			loading = false;
			handler.sendEmptyMessageDelayed(2, 400);
		} else {
			loading = false;
		}
	}

	/**
	 * 加载下月数据
	 */
	private void loadNextMonth(int y, int m) {
		// December wraps to January of the next year; the year is checked after incrementing, and
		// an unsupported year shows a toast and loads nothing.
		if (m == 12) {
			y++;
			if (CommonUtils.isSupportedYear(y)==false) {
				Toast.makeText(activity, R.string.year_area, Toast.LENGTH_SHORT).show();
				return;
			}
			m = 1;
		} else {
			m++;
		}
		if (appManager == null) {
			appManager = (ApplicationManager) activity.getApplication();
		}
		appManager.loadMonthAsync(y, m, new ApplicationManager.DaysLoadListener() {
			@Override
			public void onDaysLoaded(ArrayList<CnDayBean> list, boolean isExpLunar) {
				MyMonthView nextView = (MyMonthView) flowView.getNextView();
				nextView.setData(list, 1);
			}
		}, handler, true);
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
		// Acts only once the flow view holds all three pages; each page gets the same year and
		// month.
		if (flowView.hasThreePages()) {
			MyMonthView v = (MyMonthView) flowView.getNowSelectView();
			v.onMonthChanged(year, month);
			MyMonthView preView = (MyMonthView) flowView.getPreView();
			preView.onMonthChanged(year, month);
			MyMonthView nextView = (MyMonthView) flowView.getNextView();
			nextView.onMonthChanged(year, month);
		}
	}

	/**
	 * 设置日期
	 */
	public void setDate(int y, int m, int d, boolean force) {
		if (initialized == false) { // 没有初始化，不予执行
			return;
		}
		// A changed year or month, or force, triggers a full load. Same month with a new day only
		// reselects inside the data already shown. E.g. month 5 day 3 shown, setDate(y, 5, 9,
		// false) takes the second branch.
		if (force || !(y == year && m == month)) {
			// force true 就强制执行加载
			loadMonth(y, m, d);
		} else if (this.day != d) {
			this.day = d;
			MyMonthView v = (MyMonthView) flowView.getNowSelectView();
			ArrayList<CnDayBean> list = v.getData();
			if (listener != null) {
				CnDayBean matchedDay = null;
				// Day 0 is looked up as the 1st.
				int dayClicked = day == 0 ? 1 : day;
				for (CnDayBean model : list) {
					if (model.normalDate == dayClicked) {
						matchedDay = model;
						break;
					}
				}
				if (matchedDay != null) {
					if (visible)
						listener.onEventsUpdated(1, 0, matchedDay.normalYear, matchedDay.normalMonth, matchedDay.normalDate, matchedDay.chinaYear_cyl, matchedDay.chinaMonth_str, matchedDay.chinaDate_str);
				}
			}
			v.setDate(this.day);
		} else {
			// Nothing to do: same year, month and day.
			CommonUtils.log("\u5f53\u524d\u663e\u793a\u7684\u6708\u65e0\u9700\u66f4\u65b0" + y + "," + m + "," + d);
		}
	}

	/**
	 * 设置是否可见，可见时延时加载上个月和下个月的数据
	 */
	public void setVisible(boolean v) {
		// Becoming visible while not loading replaces any pending message 2 with one due in 100
		// ms; hiding leaves a pending message alone.
		visible = v;
		if (visible && !loading) {
			if (handler.hasMessages(2)) {
				handler.removeMessages(2);
			}
			handler.sendEmptyMessageDelayed(2, 100);
		}
	}

	/**
	 * 重新加载
	 */
	public void reload() {
		// Reuses the stored fields, so a stored day of 0 falls back to the default inside
		// loadMonth.
		loadMonth(year, month, day);
		CommonUtils.logInfo("\u6708\u5386view\u91cd\u65b0\u52a0\u8f7d.................");
	}

	/**
	 * 初始化周历字样，根据第一天是星期几
	 */
	public void initWeekLabels() {
		// Mode 0 puts Sunday in the first column; any other value starts on Monday and puts Sunday
		// last.
		int weekStartMode = settings.getWeekStartMode();
		if (weekStartMode == 0) {
			for (int i = 0; i < weekLabels.length; i++) {
				switch (i) {
				case 0:
					weekLabels[i].setText(R.string.sunday);
					break;
				case 1:
					weekLabels[i].setText(R.string.monday);
					break;
				case 2:
					weekLabels[i].setText(R.string.tuesday);
					break;
				case 3:
					weekLabels[i].setText(R.string.wednesday);
					break;
				case 4:
					weekLabels[i].setText(R.string.thursday);
					break;
				case 5:
					weekLabels[i].setText(R.string.friday);
					break;
				case 6:
					weekLabels[i].setText(R.string.saturday);
					break;
				default:
					break;
				}
			}
		} else {
			for (int i = 0; i < weekLabels.length; i++) {
				switch (i) {
				case 0:
					weekLabels[i].setText(R.string.monday);
					break;
				case 1:
					weekLabels[i].setText(R.string.tuesday);
					break;
				case 2:
					weekLabels[i].setText(R.string.wednesday);
					break;
				case 3:
					weekLabels[i].setText(R.string.thursday);
					break;
				case 4:
					weekLabels[i].setText(R.string.friday);
					break;
				case 5:
					weekLabels[i].setText(R.string.saturday);
					break;
				case 6:
					weekLabels[i].setText(R.string.sunday);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * 翻页后的回调
	 */
	private MyFlowView.FlowListener flowListener = new MyFlowView.FlowListener() {
		@Override
		public void onPageChanged(boolean next) {
			// By the time this runs the flow view already shows the new page, whose previously
			// loaded data tells which month it is.
			MyMonthView nowMonthItem = (MyMonthView) flowView.getNowSelectView();
			ArrayList<CnDayBean> list = nowMonthItem.getData();
			if (list != null) {
				if (list.size() <= 0) {
					return;
				}
				// Year and month come from the entry at index 10, so the page data must hold at
				// least 11 entries.
				CnDayBean model = list.get(10);
				year = model.normalYear;
				month = model.normalMonth;
				// The selection resets to day 0 (shown as the 1st) unless this is the current
				// month, where today is chosen.
				day = 0;
				if (year == currentYear && month == currentMonth) {
					day = currentDay;
				}
				// Only the page that came into range needs data: flipping back fills the page
				// before the new month, flipping forward fills the one after.
				if (!next) {
					loadPreviousMonth(year, month);
				} else {
					loadNextMonth(year, month);
				}

				int dayClicked = day == 0 ? 1 : day;
				if (listener != null) {
					CnDayBean matchedDay = null;
					for (CnDayBean dayModel : list) {
						if (dayModel.normalDate == dayClicked) {
							matchedDay = dayModel;
							break;
						}
					}
					if (matchedDay != null) {
						// Unlike the load paths, this notifies the listener without checking
						// visible.
						listener.onEventsUpdated(1, 0, matchedDay.normalYear, matchedDay.normalMonth, matchedDay.normalDate, matchedDay.chinaYear_cyl, matchedDay.chinaMonth_str,
								matchedDay.chinaDate_str);
					}
				}
				nowMonthItem.setDate(dayClicked);
			}
		}

		// Flipping is always allowed; year limits are enforced only by the toast in the neighbour
		// loaders.
		@Override
		public boolean canFlipNext() {
			return true;
		}

		@Override
		public boolean canFlipPrevious() {
			return true;
		}
	};

	private MyMonthView.OnDayClickListener monthClickListener = new MyMonthView.OnDayClickListener() {
		@Override
		public void onDayClick(int day) {
			MyMonthView nowMonthItem = (MyMonthView) flowView.getNowSelectView();
			// day is a 1-based position into the current page's data; a position past the end is
			// ignored.
			if (day > nowMonthItem.getData().size()) {
				return;
			}
			// Position 1 maps to index 0.
			CnDayBean date = nowMonthItem.getData().get(day - 1);
			year = date.normalYear;
			month = date.normalMonth;
			// Qualified because the parameter day hides the field.
			MonthPageController.this.day = date.normalDate;

			// Passes 1 as the second argument, where the load and flip paths pass 0.
			if (listener != null)
				listener.onEventsUpdated(1, 1, date.normalYear, date.normalMonth, date.normalDate, date.chinaYear_cyl, date.chinaMonth_str, date.chinaDate_str);
		}

		@Override
		public void onBlankClick(int day) {
		}
	};

	private MyMonthView.OnDayLongClickListener monthLongClickListener = new MyMonthView.OnDayLongClickListener() {
		@Override
		public void onDayLongClick(int day) {
			MyMonthView nowMonthItem = (MyMonthView) flowView.getNowSelectView();
			if (day > nowMonthItem.getData().size()) {
				return;
			}
			CnDayBean date = nowMonthItem.getData().get(day - 1);
			if (listener != null) {
				listener.onDaySelected(date);
			}
		}
	};

	/**
	 * 内部的Handler,用于延时加载上个月和下个月的数据
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reads year and month when the message runs, not when it was posted, so a flip in
			// between shifts which neighbours load.
			case 2:
				loading = true;
				loadNextMonth(year, month);
				loadPreviousMonth(year, month);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 刷新三个View的设置
	 */
	public void onResume() {
		// Reloads settings on all three pages, only once the flow view has three pages.
		if (flowView.hasThreePages()) {
			MyMonthView v = (MyMonthView) flowView.getNowSelectView();
			v.reloadSettings();
			MyMonthView next = (MyMonthView) flowView.getNextView();
			next.reloadSettings();
			MyMonthView pre = (MyMonthView) flowView.getPreView();
			pre.reloadSettings();
		}
	}

	/**
	 * 强制重绘MonthView
	 */
	public void redraw() {
		MyMonthView v = (MyMonthView) flowView.getNowSelectView();
		v.invalidate();
	}

	/**
	 * 清除三个View加载的图片
	 */
	public void onPause() {
		// Releases icons on all three pages; guarded the same way as onResume.
		if (flowView.hasThreePages()) {
			MyMonthView v = (MyMonthView) flowView.getNowSelectView();
			v.recycleIcons();

			MyMonthView next = (MyMonthView) flowView.getNextView();
			next.recycleIcons();

			MyMonthView pre = (MyMonthView) flowView.getPreView();
			pre.recycleIcons();
		}
	}
}
