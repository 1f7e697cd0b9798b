/*
 * Shows a swipeable month calendar in which every cell is tagged by its place in a repeating
 * cycle, plus a line giving the days left until the cycle starts again. Stored settings supply a
 * cycle length, a period length and a start date. buildMonthDays takes each day's offset from that
 * date modulo the cycle length and looks up its type in the table from buildCycleTypes. A
 * three-page MyFlowViewHorizontal holds the shown month and its neighbours: showMonth fills the
 * middle page and a delayed handler message fills the two side pages. Returning from MCActivity
 * with RESULT_OK reloads the settings and redraws today's month.
 */
package cn.ralvitor.ecalendar.tools.mc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarEventLoader;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.CustomCircleView;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.MyFlowViewHorizontal;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MCResult extends EFragmentActivity {
	private Activity activity;

	private RelativeLayout rootLayout;

	private Button backButton;

	private MyFlowViewHorizontal flowView;

	private TextView dateText;

	private LinearLayout bottomLayout;

	private Button changeDataButton;

	private TextView nextTimeText;
	private CustomCircleView periodCircle;

	// 今天
	private ImageView todayView;

	/**
	 * Supplies the day beans, with events, for a month. The code here then overwrites their mcType
	 * and mcCyclePosition.
	 */
	private CalendarEventLoader calendarDayLoader;

	private CalendarSettings settings;

	/**
	 * 今天的年月日
	 */
	private int todayYear = -1, todayMonth = -1, todayDay = -1;
	/**
	 * 显示的月份
	 */
	private int shownYear = -1, shownMonth = -1;

	/**
	 * Handler message codes: MSG_DATE redraws the header and the today button, MSG_NEXT_TIME
	 * redraws the countdown, and MSG_RELOAD refills both neighbour pages.
	 */
	private static final int MSG_DATE = 1000;

	private static final int MSG_NEXT_TIME = 1001;

	private static final int MSG_RELOAD = 2000;

	/**
	 * 用户设定数据
	 */
	private String[] cycleNames, periodNames;

	/**
	 * Lengths in days, parsed from the chosen entries of cycleNames and periodNames. cycleLength
	 * is the modulus for every offset computed below.
	 */
	private int cycleLength, periodLength;
	/**
	 * Start date of the cycle, with a 1-based month, as set by loadCycleSettings.
	 */
	private int year, month, day;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_mc_result);

		activity = this;
		calendarDayLoader = new CalendarEventLoader();
		settings = CalendarSettings.getInstance(activity.getApplicationContext());

		// Both arrays must be loaded before initViews, because loadCycleSettings indexes into
		// them.
		cycleNames = getResources().getStringArray(R.array.mc_a);
		periodNames = getResources().getStringArray(R.array.mc_b);

		initViews();
	}

	@Override protected void onDestroy() {
		super.onDestroy();

		// Each of the three pages is cast to MCMonthView, so the caches are cleared only once all
		// three pages exist.
		if (flowView.hasThreePages()) {
			((MCMonthView) flowView.getNowSelectView()).clearBitmapCache();
			((MCMonthView) flowView.getNextView()).clearBitmapCache();
			((MCMonthView) flowView.getPreView()).clearBitmapCache();
		}
	}

	@Override public boolean useGestureView() {
		return false;
	}

	private void initViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
		applyTheme(rootLayout);
		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(createClickListener());

		bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
		ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
		// The bar height is the smaller of one tenth of the screen width and dipToPx(80). On a
		// 1080 px wide screen the first value is 108.
		params.height = getResources().getDisplayMetrics().widthPixels / 10 > CommonUtils.dipToPx(activity, 80f) ? CommonUtils.dipToPx(activity, 80f) : getResources()
				.getDisplayMetrics().widthPixels / 10;
		bottomLayout.setLayoutParams(params);

		todayView = (ImageView) findViewById(R.id.iv_today);
		todayView.setOnClickListener(createClickListener());

		dateText = (TextView) findViewById(R.id.text_date);
		nextTimeText = (TextView) findViewById(R.id.text_mc_next);

		changeDataButton = (Button) findViewById(R.id.btn_change_data);
		changeDataButton.setOnClickListener(createClickListener());

		periodCircle = (CustomCircleView) findViewById(R.id.circle_period);
		periodCircle.setRoundColor(AppConstants.colorTeal);

		flowView = (MyFlowViewHorizontal) findViewById(R.id.myFlowView);
		flowView.setMyFlowViewHorizontalListener(flowListener);
		flowView.setIsUseAnimationWhenScroll(false);
		// Order matters here: showMonth needs todayYear and todayMonth, and buildMonthDays needs
		// the cycle lengths and start date.
		loadToday();

		loadCycleSettings();

		initMonthViews();
	}

	private void initMonthViews() {
		MCMonthView v1 = new MCMonthView(activity);
		MCMonthView v2 = new MCMonthView(activity);
		MCMonthView v3 = new MCMonthView(activity);

		flowView.setViews(v1, v2, v3);
		showMonth(todayYear, todayMonth);
		handler.sendEmptyMessage(MSG_DATE);
		handler.sendEmptyMessage(MSG_NEXT_TIME);
	}

	private void loadCycleSettings() {
		// These are indices into the cycle and period arrays, not lengths. optInt yields 0 for a
		// missing key, so a stored object without "cycle" selects index 0, not 4. A parse error
		// keeps whatever was assigned before it.
		int cycleIndex = 4, periodIndex = 2;
		Calendar date = Calendar.getInstance();

		String info = settings.getMcData();
		if (!TextUtils.isEmpty(info)) {

			try {
				JSONObject object = new JSONObject(info);
				cycleIndex = object.optInt("cycle");
				periodIndex = object.optInt("period");
				// A missing "lastDate" gives 0, so the start date becomes the epoch.
				date.setTimeInMillis(object.optLong("lastDate"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Each array entry must be a numeric string, and the index must lie within the array.
		cycleLength = Integer.parseInt(cycleNames[cycleIndex]);
		periodLength = Integer.parseInt(periodNames[periodIndex]);

		year = date.get(Calendar.YEAR);
		month = date.get(Calendar.MONTH) + 1;
		day = date.get(Calendar.DAY_OF_MONTH);
	}

	private View.OnClickListener createClickListener() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (v == backButton) {
					finish();
				} else if (v == changeDataButton) {
					// 设置周期
					Intent intent = new Intent(activity, MCActivity.class);
					intent.putExtra("fromResult", true);
					// Request code 100 is matched again in onActivityResult.
					startActivityForResult(intent, 100);
				} else if (v == todayView) {
					showMonth(todayYear, todayMonth);
					handler.sendEmptyMessage(MSG_DATE);
				}

			}
		};

		return listener;
	}

	/**
	 * 读取今天的年月日
	 */
	private void loadToday() {
		Calendar today = Calendar.getInstance();
		todayYear = today.get(Calendar.YEAR);
		todayMonth = today.get(Calendar.MONTH) + 1;
		todayDay = today.get(Calendar.DATE);
	}

	/**
	 * Shows the today button only when the given date differs from today. The early returns skip
	 * setVisibility when the state is already right. MSG_DATE passes todayDay, so in practice only
	 * the year and month decide.
	 */
	public void updateTodayButton(int year, int month, int day) {
		if (todayYear == year && month == todayMonth && todayDay == day) {
			if (todayView.getVisibility() != View.VISIBLE) return;
			todayView.setVisibility(View.INVISIBLE);
		} else {
			if (todayView.getVisibility() == View.VISIBLE) {
				return;
			}
			todayView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the visible page at once. The neighbours are built 300 ms later through MSG_RELOAD, so
	 * the first month appears before the side pages are ready.
	 */
	private void showMonth(int year, int month) {
		shownYear = year;
		shownMonth = month;

		MCMonthView view = (MCMonthView) flowView.getNowSelectView();
		ArrayList<CnDayBean> days = buildMonthDays(year, month);
		if (days != null && days.size() > 0) view.setData(days, 0);
		else view.setData(buildMonthDays(year, month), 0);

		handler.sendEmptyMessageDelayed(MSG_RELOAD, 300);
	}

	/**
	 * 预加载
	 * 
	 * @param year
	 * @param month
	 */
	private void loadNextMonth(int year, int month) {
		Calendar c = Calendar.getInstance();
		// Day 1 keeps the month shift from spilling over, for example from 31 January into March.
		c.set(year, month - 1, 1);
		c.add(Calendar.MONTH, 1);

		MCMonthView view = (MCMonthView) flowView.getNextView();

		ArrayList<CnDayBean> days = buildMonthDays(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
		if (days != null && days.size() > 0) view.setData(days, 0);
		else view.setData(buildMonthDays(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1), 0);
	}

	/**
	 * 预加载
	 * 
	 * @param year
	 * @param month
	 */
	private void loadPreviousMonth(int year, int month) {
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, 1);
		c.add(Calendar.MONTH, -1);

		MCMonthView view = (MCMonthView) flowView.getPreView();

		ArrayList<CnDayBean> days = buildMonthDays(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
		if (days != null && days.size() > 0) view.setData(days, 0);
		else view.setData(buildMonthDays(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1), 0);
	}

	/**
	 * Builds a grid that starts on a Sunday and ends on a Saturday. It holds the whole month,
	 * padded with the tail of the previous month and the head of the next, and every day is typed
	 * by its cycle offset from the start date.
	 */
	private ArrayList<CnDayBean> buildMonthDays(int year, int month) {
		ArrayList<CnDayBean> result = new ArrayList<CnDayBean>();
		result.clear();

		Calendar c1 = Calendar.getInstance();
		c1.set(this.year, this.month - 1, this.day);

		Calendar c2 = Calendar.getInstance();
		c2.set(year, month - 1, 1);

		// Java's % keeps the sign of the dividend. With a start date on the 3rd and the month
		// starting on the 1st, daysBetween gives -2, so d is -2 and t becomes 26 for a 28-day
		// cycle. Then day 3 wraps to offset 0.
		int d = daysBetween(c1, c2) % cycleLength;
		int t = d < 0 ? d + cycleLength : d, tt = t;

		// Index i holds the type of cycle day i+1. Type 2 days also record that 1-based position
		// in mcCyclePosition.
		int[] types = buildCycleTypes(cycleLength, periodLength);

		// 当月
		List<CnDayBean> monthDays = calendarDayLoader.getMonthDaysWithEvents(activity, year, month, false, false);
		for (int i = 0; i < monthDays.size(); i++) {
			if (tt >= cycleLength) tt -= cycleLength;
			CnDayBean day = monthDays.get(i);
			day.mcType = types[tt];
			if (day.mcType == 2) day.mcCyclePosition = tt + 1;
			result.add(day);

			tt++;
		}

		// 补开头
		// 本月第一日
		c2.set(year, month - 1, 1);
		// DAY_OF_WEEK is 1 for Sunday, so w-1 days of the previous month are needed in front. A
		// month that starts on a Wednesday (w=4) gets three.
		final int w = c2.get(Calendar.DAY_OF_WEEK);
		// 本月第一日前一个月
		c2.add(Calendar.MONTH, -1);

		if (w > 1) {
			List<CnDayBean> lastMonthDays = calendarDayLoader.getMonthDaysWithEvents(activity, c2.get(Calendar.YEAR), c2.get(Calendar.MONTH) + 1, false, false);

			// Takes the previous month's days from its last one backwards, moving t back one
			// offset per day and wrapping below 0. Each day is inserted at the front, so the grid
			// stays in date order.
			for (int i = 1; i < w; i++) {
				int index = lastMonthDays.size() - i;
				CnDayBean day = lastMonthDays.get(index);
				t--;
				if (t < 0) t += cycleLength;

				day.mcType = types[t];
				if (day.mcType == 2) day.mcCyclePosition = t + 1;
				result.add(0, day);
			}
		}

		// 补结尾
		c2.set(year, month - 1, 1);
		c2.add(Calendar.MONTH, 1);

		// Offsets for the trailing days are recomputed from the first of the next month rather
		// than carried on from tt.
		d = daysBetween(c1, c2) % cycleLength;
		if (d < 0) d += cycleLength;
		int remainder = result.size() % 7, lackedDay = 7 - remainder;
		// A remainder of 0 gives lackedDay 7, which adds nothing. Otherwise 1 to 6 days of the
		// next month complete the last week.
		if (lackedDay > 0 && lackedDay < 7) {
			List<CnDayBean> nextMonthDays = calendarDayLoader.getMonthDaysWithEvents(activity, c2.get(Calendar.YEAR), c2.get(Calendar.MONTH) + 1, false, false);

			for (int i = 0; i < lackedDay; i++) {
				CnDayBean day = nextMonthDays.get(i);
				if (i != 0) c2.add(Calendar.DATE, 1);
				if (d >= cycleLength) d -= cycleLength;

				day.mcType = types[d];
				if (day.mcType == 2) day.mcCyclePosition = d + 1;
				result.add(day);

				d++;
			}
		}

		return result;
	}

	/**
	 * For c=28 and p=5, indices 9 to 18 become 1, index 14 becomes 3 and indices 0 to 4 become 2.
	 * Later writes overwrite earlier ones. A c of 0 or less returns null.
	 */
	private int[] buildCycleTypes(int c, int p) {
		int types[] = null;
		if (c > 0) {
			types = new int[c];
			int start = c - 19;
			if (start < 0) {
				// Below 19 the run of 1s starts at index 0 and is shortened by 19-c. For c=15 this
				// covers indices 0 to 5.
				for (int i = 0; i < 10 - (19 - c); i++) {
					types[i] = 1;
				}
			} else {
				for (int i = start; i < start + 10; i++) {
					types[i] = 1;
				}
			}

			int ovulationDay = c - 14;
			// Only applies when c is greater than 14. For c=14 no day gets type 3.
			if (ovulationDay > 0) {
				types[ovulationDay] = 3;
			}

			// A period longer than the cycle leaves no type 2 days at all.
			if (p <= c) {
				for (int i = 0; i < p; i++) {
					types[i] = 2;
				}
			}
		}

		return types;
	}

	/**
	 * The negative branch adds 12 hours before dividing, so it rounds to the nearest day. A
	 * forward span is rounded to the nearest day as well.
	 */
	public int daysBetween(Calendar startCal, Calendar endCal) {
		// For a span of 2.9 days, adding half a day gives 3.4, which truncates to 3. Both
		// calendars take their time of day from getInstance, so the rounding absorbs the small gap
		// between them and a one-hour DST shift.
		long diff = endCal.getTimeInMillis() - startCal.getTimeInMillis();
		if (diff < 0) {
			return -(int) ((startCal.getTimeInMillis() + 12 * DateUtils.HOUR_IN_MILLIS - endCal.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
		} else {
			return (int) ((diff + 12 * DateUtils.HOUR_IN_MILLIS) / DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * 月翻页动画监听
	 */
	private MyFlowViewHorizontal.FlowListener flowListener = new MyFlowViewHorizontal.FlowListener() {
		// After a swipe the middle page already holds the new month, so only the page on the far
		// side in the scroll direction has to be rebuilt.
		@Override public void onPageChanged(boolean isNext) {
			// 当前显示月份的年月
			MCMonthView view = (MCMonthView) flowView.getNowSelectView();
			ArrayList<CnDayBean> days = view.getData();
			if (days != null) {
				if (days.size() <= 0) return;

				// At most six leading days come from the previous month, so cell 10 always lies
				// inside the shown month.
				int day = 10;
				CnDayBean sampleDay = days.get(day);
				shownYear = sampleDay.normalYear;
				shownMonth = sampleDay.normalMonth;

				handler.sendEmptyMessage(MSG_DATE);

				if (isNext) {
					loadNextMonth(shownYear, shownMonth);
				} else {
					loadPreviousMonth(shownYear, shownMonth);
				}

				view.invalidate();
			}
		}
	};

	Handler handler = new Handler() {
		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_DATE:
				String date = shownYear + getResources().getString(R.string.str_year) + CommonUtils.formatTwoDigits(shownMonth) + getResources().getString(R.string.str_month);
				dateText.setText(date);

				updateTodayButton(shownYear, shownMonth, todayDay);
				break;

			case MSG_RELOAD:
				loadNextMonth(shownYear, shownMonth);
				loadPreviousMonth(shownYear, shownMonth);
				break;
			case MSG_NEXT_TIME:
				// The day count is wrapped in font markup and inserted into the mc_next_time
				// format string, which Html.fromHtml then renders.
				String time = "<font color=\"#FF0000\"><big>" + getDaysUntilNextPeriod() + "</big></font>";
				nextTimeText.setText(Html.fromHtml(String.format(getResources().getString(R.string.mc_next_time), time)));
				break;
			}
		}
	};

	/**
	 * Returns a value from 1 to cycleLength. With a 28-day cycle that started 10 days ago, d is 10
	 * and the result is 18. On a start day d is 0 and the result is 28, not 0.
	 */
	public int getDaysUntilNextPeriod() {
		Calendar c1 = Calendar.getInstance();
		c1.set(year, month - 1, day);

		Calendar c2 = Calendar.getInstance();
		c2.set(todayYear, todayMonth - 1, todayDay);

		int d = daysBetween(c1, c2) % cycleLength;
		d = d < 0 ? d += cycleLength : d;
		return cycleLength - d;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			// Only a confirmed return from the settings screen reloads: the settings, the month
			// view reset to today, and the header and countdown are all refreshed.
			if (requestCode == 100) {
				loadCycleSettings();
				showMonth(todayYear, todayMonth);
				handler.sendEmptyMessage(MSG_DATE);
				handler.sendEmptyMessage(MSG_NEXT_TIME);
			}
		}
	}
}
