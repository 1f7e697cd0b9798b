/*
 * Shows one week of calendar days in a horizontally flipping strip backed by three week pages, one
 * for the previous week, one for the shown week and one for the next. showWeek either moves the
 * highlight inside the shown week or calls loadWeek, which fills the current page through
 * ApplicationManager.loadWeekData. When visible, loadWeek also queues handler message 2, which
 * fills the neighbour pages with the weeks 7 days before and after. A flip is handled by
 * flowListener, which reloads the neighbours around the new week's first day and reports a
 * selected day to the CalendarListener. The selectedYear/Month/Date fields are shared by every
 * path, and visible gates both the callbacks and the neighbour loading.
 */
package cn.ralvitor.ecalendar.myday;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ralvitor.ecalendar.CalendarListener;
import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.MyFlowViewHorizontal;
import cn.ralvitor.ecalendar.common.MyMonthView4week;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class FlipWeekView {
	private Activity activity = null;
	private ApplicationManager appManager = null;
	private CalendarListener callback = null;
	
	private TextView[] weekTextViews = new TextView[7];
	/**
	 * When false, loadWeek and showWeek do not call onEventsUpdated, and loadWeek does not queue
	 * the neighbour load.
	 */
	public boolean visible = false;
	public int selectedYear, selectedMonth, selectedDate;
	/**
	 * True once a neighbour load is queued or has run, so setVisibleToUser does not queue a second
	 * one.
	 */
	private boolean dataPending = false;
	private MyFlowViewHorizontal flowView;
	/**
	 * Today's date with a 1-based month, matching CnDayBean's normal fields; refreshToday updates
	 * it.
	 */
	private int todayYear, todayMonth, todayDate;
	private View rootView;

	private MyFlowViewHorizontal.FlowListener flowListener = new MyFlowViewHorizontal.FlowListener() {
		@Override
		public void onPageChanged(boolean next) {
			MyMonthView4week nowSelectWeekview = (MyMonthView4week) flowView.getNowSelectView();
			ArrayList<CnDayBean> weekDays = nowSelectWeekview.getData();
			if(weekDays != null){
				// An empty week leaves the selection untouched and loads no neighbours.
				if(weekDays.size() == 0) return;
				CnDayBean firstDay = weekDays.get(0);
				selectedYear = firstDay.normalYear;
				selectedMonth = firstDay.normalMonth;
				selectedDate = firstDay.normalDate;
				// Neighbours are loaded relative to the first day of the new week, so the pages on
				// either side always sit exactly 7 days away.
				if (!next) {
					loadPreviousWeek(selectedYear, selectedMonth, firstDay.normalDate);
				} else {
					loadNextWeek(selectedYear, selectedMonth, firstDay.normalDate);
				}

				if (callback != null) {
					CnDayBean selectedDay = null;
					Iterator<CnDayBean> iterator;
					CnDayBean weekDay;
					// Prefer today when the shown week lies in the current month
					if (selectedYear == todayYear && selectedMonth == todayMonth) {
						iterator = weekDays.iterator();
						while ((iterator.hasNext())) {
							weekDay = iterator.next();
							if (weekDay.normalMonth == todayMonth && weekDay.normalDate == todayDate) {
								selectedDate = todayDate;
								selectedDay = weekDay;
								break;
							}
						}
					}

					// Without today, the target is selectedDate, which was just set from the first
					// day, so the week's first day is reported.
					if (selectedDay == null) {
						int target = selectedDate;
						if (target == 0) {
							target = firstDay.normalDate;
						}

						iterator = weekDays.iterator();
						while ((iterator.hasNext())) {
							weekDay = iterator.next();
							if (weekDay.normalDate == target) {
								selectedDay = weekDay;
								break;
							}
						}
					}
					if (selectedDay != null && callback != null) {
						callback.onEventsUpdated(2, 2,
								selectedDay.normalYear, selectedDay.normalMonth, selectedDay.normalDate,
								selectedDay.chinaYear_cyl, selectedDay.chinaMonth_str, selectedDay.chinaDate_str);
					}
				}
			}
		}
	};

	/**
	 * The starting week is shown only if year, month and date are all non-zero; otherwise the
	 * three pages stay empty until showWeek is called.
	 */
	public FlipWeekView(Activity activity, CalendarListener callback,int selectedYear, int selectedMonth, int selectedDate, ViewGroup view) {
		this.activity = activity;
		this.visible = false;
		this.callback = callback;
		rootView = LayoutInflater.from(activity).inflate(R.layout.flip_week_view_new, null);

		weekTextViews[0] = (TextView) rootView.findViewById(R.id.textView6);
		weekTextViews[1] = (TextView) rootView.findViewById(R.id.textView7);
		weekTextViews[2] = (TextView) rootView.findViewById(R.id.textView8);
		weekTextViews[3] = (TextView) rootView.findViewById(R.id.textView9);
		weekTextViews[4] = (TextView) rootView.findViewById(R.id.textView10);
		weekTextViews[5] = (TextView) rootView.findViewById(R.id.textView11);
		weekTextViews[6] = (TextView) rootView.findViewById(R.id.textView12);
		updateWeekdayLabels();
		flowView = (MyFlowViewHorizontal) rootView.findViewById(R.id.myflowviewhorizontal1);
		flowView.setMyFlowViewHorizontalListener(flowListener);
		flowView.setViewGroup(view);
		Calendar calendar = Calendar.getInstance();
		todayYear = calendar.get(Calendar.YEAR);
		todayMonth = calendar.get(Calendar.MONTH) + 1;
		todayDate = calendar.get(Calendar.DATE);

		headerHeight = CommonUtils.dipToPx(activity, 120.0F);
		itemHeight = CommonUtils.dipToPx(activity, 80.0F);
		initWeeks(selectedYear,selectedMonth,selectedDate);
	}
	private MyMonthView4week.OnItemClickListener dayClickListener = new MyMonthView4week.OnItemClickListener() {
		@Override
		public void onItemClick(int index, Rect r) {
			MyMonthView4week nowSelectWeekview = (MyMonthView4week) flowView.getNowSelectView();
			// Item indexes are 1-based: index 7 in a 7-day week reads element 6, and an index past
			// the end is ignored.
			if(index > nowSelectWeekview.getData().size()){
				return;
			}
			CnDayBean onlyDay = nowSelectWeekview.getData().get(index - 1);
			selectedYear = onlyDay.normalYear;
			selectedMonth = onlyDay.normalMonth;
			selectedDate = onlyDay.normalDate;
			if (callback != null)
				callback.onEventsUpdated(2, 2, onlyDay.normalYear, onlyDay.normalMonth, onlyDay.normalDate,
						onlyDay.chinaYear_cyl, onlyDay.chinaMonth_str, onlyDay.chinaDate_str);
			
		}
	};
	private MyMonthView4week.OnItemLongClickListener dayLongClickListener = new MyMonthView4week.OnItemLongClickListener() {
		@Override
		public void onItemLongClick(int index) {
			MyMonthView4week nowSelectWeekview = (MyMonthView4week) flowView.getNowSelectView();
			if(index > nowSelectWeekview.getData().size()){
				return;
			}
			// A long press reports the whole day bean through onDaySelected instead of changing
			// the selection.
			CnDayBean onlyDay = nowSelectWeekview.getData().get(index - 1);
			if (callback != null)
				callback.onDaySelected(onlyDay);
		}
	};

	// Message 2 loads the weeks before and after the selected one
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				// Marking the load done before it runs stops setVisibleToUser from queuing it
				// again.
				dataPending = true;
				loadNextWeek(selectedYear, selectedMonth, selectedDate);
				loadPreviousWeek(selectedYear, selectedMonth, selectedDate);
			}
			super.handleMessage(msg);
		}
	};
	private int headerHeight = 0;
	private int itemHeight = 0;
	
	/**
	 * All three pages share the same tap and long-press listeners, which always read from
	 * whichever page is current at the time.
	 */
	private void initWeeks(int selectedYear, int selectedMonth, int selectedDate) {
		MyMonthView4week weekview = new MyMonthView4week(activity);
		weekview.setOnItemClickListemer(dayClickListener);
		weekview.setOnItemLongClickListemer(dayLongClickListener);
		
		MyMonthView4week weekview2 = new MyMonthView4week(activity);
		weekview2.setOnItemClickListemer(dayClickListener);
		weekview2.setOnItemLongClickListemer(dayLongClickListener);
		
		MyMonthView4week weekview3 = new MyMonthView4week(activity);
		weekview3.setOnItemClickListemer(dayClickListener);
		weekview3.setOnItemLongClickListemer(dayLongClickListener);
		
		flowView.setViews(weekview,weekview2, weekview3);
		if(selectedDate != 0 && selectedMonth != 0 && selectedYear != 0){
			showWeek(selectedYear, selectedMonth, selectedDate, true);
		}
	}

	/**
	 * Changing the shown week cancels any queued neighbour load, because that load was based on
	 * the old selection.
	 */
	private void loadWeek(int year, int month, int date) {
		if (appManager == null) {
			appManager = (ApplicationManager) activity.getApplication();
		}
		selectedYear = year;
		selectedMonth = month;
		selectedDate = date;
		handler.removeMessages(2);
		// The page is captured now, so the result fills the page that was current at call time
		// even if the user flips before it arrives.
		final MyMonthView4week selfView = (MyMonthView4week) flowView.getNowSelectView();
		appManager.loadWeekData(year, month, date, new ApplicationManager.DaysLoadListener() {
			@Override
			public void onDaysLoaded(ArrayList<CnDayBean> data,
					boolean bComplete) {
				if(callback != null){
					CnDayBean selectedDay = null;
					for (CnDayBean day : data) {
						// This compares against the selectedDate field at delivery time, not the
						// date argument.
						if (day.normalDate == selectedDate) {
							selectedDay = day;
							break;
						}
					}
					if (selectedDay != null && callback != null && visible)
						callback.onEventsUpdated(2, 2,
								selectedDay.normalYear, selectedDay.normalMonth,
								selectedDay.normalDate, selectedDay.chinaYear_cyl,
								selectedDay.chinaMonth_str, selectedDay.chinaDate_str);
					
				}
				selfView.setData(data,selectedDate);
			}
		}, handler, true, true);
		// When hidden, dataPending is cleared so that setVisibleToUser queues the neighbour load
		// once the view is shown.
		if (visible) {
			dataPending = true;
			handler.sendEmptyMessageDelayed(2, 300);
		} else {
			dataPending = false;
		}
	}

	private void loadPreviousWeek(int year, int month, int date) {
		Calendar calendar = Calendar.getInstance();
		// Calendar months are 0-based, hence month - 1; going back 7 days rolls over month and
		// year boundaries, so day 3 after a 30-day month becomes day 26 of that month.
		calendar.set(year, month - 1, date);
		calendar.add(Calendar.DATE, -7);
		
		if (appManager == null) {
			appManager = (ApplicationManager) activity.getApplication();
		}
		final int weekYear = calendar.get(Calendar.YEAR);
		final int weekMonth = calendar.get(Calendar.MONTH) + 1;
		final int weekDate = calendar.get(Calendar.DATE);
		final MyMonthView4week selfView = (MyMonthView4week) flowView.getPreView();
		appManager.loadWeekData(weekYear, weekMonth, weekDate, new ApplicationManager.DaysLoadListener() {
			@Override
			public void onDaysLoaded(ArrayList<CnDayBean> data,
					boolean bComplete) {
				// Neighbour pages highlight the current selectedDate, whatever week they hold.
				selfView.setData(data,selectedDate);
			}
		}, handler, true, true);

	}

	private void loadNextWeek(int year, int month, int date) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, date);
		// Same month conversion and rollover as loadPreviousWeek, 7 days forward.
		calendar.add(Calendar.DATE, 7);

		if (appManager == null) {
			appManager = (ApplicationManager) activity.getApplication();
		}
		final int weekYear = calendar.get(Calendar.YEAR);
		final int weekMonth = calendar.get(Calendar.MONTH) + 1;
		final int weekDate = calendar.get(Calendar.DATE);
		final MyMonthView4week selfView = (MyMonthView4week) flowView.getNextView();
		appManager.loadWeekData(weekYear, weekMonth, weekDate, new ApplicationManager.DaysLoadListener() {
			@Override
			public void onDaysLoaded(ArrayList<CnDayBean> data,
					boolean bComplete) {
				selfView.setData(data,selectedDate);
			}
		}, handler, true, true);
	}

	public View getView() {
		return rootView;
	}

	/**
	 * Pages are refreshed only once the flow view holds all three.
	 */
	public void refreshWeeks(int year, int month) {
		if(flowView.hasThreePages()){
			MyMonthView4week nowSelectWeekview = (MyMonthView4week) flowView.getNowSelectView();
			nowSelectWeekview.refreshIfToday(year, month);
			MyMonthView4week preSelectWeekview = (MyMonthView4week) flowView.getPreView();
			preSelectWeekview.refreshIfToday(year, month);
			MyMonthView4week nextSelectWeekview = (MyMonthView4week) flowView.getNextView();
			nextSelectWeekview.refreshIfToday(year, month);
		}
	}

	public void showWeek(int year, int month, int date, boolean fromImmediate) {
		
		CommonUtils.log("横向周视图：" + year + " " + month + " " + date);
		// fromImmediate always reloads; otherwise an unchanged selection returns at once.
		if (!fromImmediate) {
			if (date == selectedDate && month == selectedMonth && year == selectedYear) {
				CommonUtils.log("当前显示的周(横向)无需更新1");
				return;
			}
			MyMonthView4week nowSelectWeekview = (MyMonthView4week) flowView.getNowSelectView();
			ArrayList<CnDayBean> weekDays = nowSelectWeekview.getData();
			CnDayBean matchedDay = null;
			int target = date;
			// A date of 0 is matched as day 1, but the 0 itself is stored as the selection.
			if (target == 0) {
				target = 1;
			}
			for (CnDayBean day : weekDays) {
				if (day.normalDate == target && day.normalMonth == month && day.normalYear == year) {
					matchedDay = day;
					break;
				}
			}
			// If the date is already in the shown week, only the selection and highlight change,
			// and nothing is loaded.
			if (matchedDay != null) {
				CommonUtils.log("当前显示的周(横向)无需更新");
				selectedYear = year;
				selectedMonth = month;
				selectedDate = date;
				if (callback != null && visible){
					callback.onEventsUpdated(2, 2,
							matchedDay.normalYear, matchedDay.normalMonth,
							matchedDay.normalDate, matchedDay.chinaYear_cyl,
							matchedDay.chinaMonth_str, matchedDay.chinaDate_str);
				}
				nowSelectWeekview.setDate(selectedDate);
				return;
			}
		}
		loadWeek(year, month, date);
	}

	public void setVisibleToUser(boolean visibleToUser) {
		visible = visibleToUser;
		// Any pending neighbour load is dropped. Becoming visible schedules it after 400 ms unless
		// it has already run.
		if (handler.hasMessages(2)) {
			handler.removeMessages(2);
			dataPending = false;
		}
		if (visible && !dataPending) {
			handler.sendEmptyMessageDelayed(2, 400);
		}
	}

	public void updateWeekdayLabels() {
		// A week-start mode of 0 starts the week on Sunday; any other value starts it on Monday.
		int weekStartMode = CalendarSettings.getInstance(activity).getWeekStartMode();
		switch (weekStartMode) {
		case 0:
			for (int i = 0; i < weekTextViews.length; i++) {
				switch (i) {
				case 0:
					weekTextViews[i].setText(R.string.sunday);
					break;
				case 1:
					weekTextViews[i].setText(R.string.monday);
					break;
				case 2:
					weekTextViews[i].setText(R.string.tuesday);
					break;
				case 3:
					weekTextViews[i].setText(R.string.wednesday);
					break;
				case 4:
					weekTextViews[i].setText(R.string.thursday);
					break;
				case 5:
					weekTextViews[i].setText(R.string.friday);
					break;
				case 6:
					weekTextViews[i].setText(R.string.saturday);
					break;
				}
			}
			break;
		default:
			for (int i = 0; i < weekTextViews.length; i++) {
				switch (i) {
				case 0:
					weekTextViews[i].setText(R.string.monday);
					break;
				case 1:
					weekTextViews[i].setText(R.string.tuesday);
					break;
				case 2:
					weekTextViews[i].setText(R.string.wednesday);
					break;
				case 3:
					weekTextViews[i].setText(R.string.thursday);
					break;
				case 4:
					weekTextViews[i].setText(R.string.friday);
					break;
				case 5:
					weekTextViews[i].setText(R.string.saturday);
					break;
				case 6:
					weekTextViews[i].setText(R.string.sunday);
					break;
				}
			}
			break;
		}
	}

	public void showWeekDirect(int year, int month, int date,
			boolean fromImmediate) {
		showWeek(year, month, date, fromImmediate);
	}
	
	/**
	 * Today's fields are always refreshed; the pages are asked to recompute their own today only
	 * when checked is true, and null pages are skipped.
	 */
	public void refreshToday(boolean checked) {
		Calendar cld = Calendar.getInstance();
		todayYear = cld.get(Calendar.YEAR);
		todayMonth = cld.get(Calendar.MONTH) + 1;
		todayDate = cld.get(Calendar.DATE);
		if(checked){
			if(flowView != null){
				MyMonthView4week nowSelectWeekview,preSelectWeekview,nextSelectWeekview;
				nowSelectWeekview = (MyMonthView4week) flowView.getNowSelectView();
				preSelectWeekview = (MyMonthView4week) flowView.getPreView();
				nextSelectWeekview = (MyMonthView4week) flowView.getNextView();
				if(nowSelectWeekview != null)
					nowSelectWeekview.getTodayYMD();
				if(preSelectWeekview != null)
					preSelectWeekview.getTodayYMD();
				if(nextSelectWeekview != null)
					nextSelectWeekview.getTodayYMD();
			}
		}
	}
}
