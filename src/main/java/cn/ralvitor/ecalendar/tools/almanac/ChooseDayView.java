/*
 * Builds a day-picking screen whose list shows the days in a chosen date range whose yi text, or
 * whose ji text, contains a keyword. The list header holds start and end date pickers, a yi/ji
 * toggle and a keyword selector, and each change to them goes through refreshQuery, which checks
 * the range before startQueryThread reads almanac entries on a worker thread. The list is posted
 * to the handler, which filters it and feeds ResultAdapter. The date fields, keyword, isYiMode and
 * totalDays are shared by the click handlers, the worker thread and the handler. The constructor
 * sets the base date, then initViews sets the default range and runs the first query.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.AlmanacBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ScreenShot;
import cn.ralvitor.ecalendar.common.customviews.CalculateSelectView;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.notebook.AddRecordActivity;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.tools.wheel.DateTimeWheelDialog;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements OnClickListener so one onClick serves the start and end date rows, the kind row and
 * the yi and ji tabs of the header.
 */
public class ChooseDayView implements OnClickListener {
	private View contentView;
	private View headerView;

	private LinearLayout startTimeLayout;
	private LinearLayout endTimeLayout;
	private LinearLayout kindsLayout;
	private ListView resultList;

	private TextView startGTimeText;
	private TextView startNTimeText;
	private TextView endGTimeText;
	private TextView endNTimeText;
	private TextView resultCountText;
	private TextView gongText;
	private TextView tianText;

	private TextView yiText;
	private TextView jiText;
	private CalculateSelectView yiJiSelector;

	/**
	 * Used to inflate layouts, read colors and strings, show toasts, open the database and start
	 * other activities.
	 */
	Activity activity;

	/**
	 * Base date from the constructor, with a 1-based month; it seeds the start date and the
	 * default end date in initViews.
	 */
	private int baseYear;
	private int baseMonth;
	private int baseDay;

	/**
	 * Current range with 1-based months; written by the pickers and read by the worker thread, the
	 * handler, getDaysLater and the share text.
	 */
	private int startYear;
	private int startMonth;
	private int startDay;
	private int endYear;
	private int endMonth;
	private int endDay;

	/**
	 * Result of CommonUtils.getDaysBetween for the current range; the handler scans list entries 0
	 * through totalDays.
	 */
	private int totalDays;

	private int yiColor;
	private int jiColor;
	private int whiteColor;

	private Calendar calendar;
	private DateTimeWheelDialog wheelDialog;
	private AlmanacSelectDialog kindsDialog;
	/**
	 * Substring looked for in each day's yi or ji text; its default matches the label that
	 * initViews sets on kindsText.
	 */
	private String keyword = "嫁娶";

	/**
	 * True filters on yi text and false on ji text; it also picks the wording of the empty-result
	 * message and of the share text.
	 */
	private boolean isYiMode = true;
	private TextView kindsText;
	private ResultAdapter adapter;
	private CnNongLiManager nongLiManager;
	private ShareDialog shareDialog;
	/**
	 * Set on the UI thread and cleared by the worker thread, so it is volatile; it lets only one
	 * query run at a time.
	 */
	private volatile boolean isCalculating;

	private final int resultMessageWhat = 101;

	@SuppressWarnings("unchecked")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == resultMessageWhat) {
				ArrayList<AlmanacBean> list = (ArrayList<AlmanacBean>) msg.obj;

				ArrayList<AlmanacDayItem> dayList = new ArrayList<AlmanacDayItem>();
				int length = list.size();
				// Only the first totalDays + 1 entries are filtered, the end day included. If the
				// returned list is shorter than that, nothing is scanned and the empty-result
				// message is shown instead of risking an out-of-range index.
				if (totalDays < length) {
					for (int i = 0; i <= totalDays; i++) {
						AlmanacDayItem item = null;
						// Both branches build the same item and differ only in which text is
						// tested; a day whose yi text holds the keyword is kept in yi mode and
						// dropped in ji mode unless its ji text holds the keyword too.
						if (isYiMode) {
							if (!list.get(i).yi.contains(keyword)) {
								continue;
							}
							item = new AlmanacDayItem(list.get(i).year, list.get(i).month, list.get(i).day, list.get(i).yi, list.get(i).ji);
						} else {
							if (!list.get(i).ji.contains(keyword)) {
								continue;
							}
							item = new AlmanacDayItem(list.get(i).year, list.get(i).month, list.get(i).day, list.get(i).yi, list.get(i).ji);
						}
						dayList.add(item);
					}
				}

				// With no match the header shows a sentence naming the range and keyword and hides
				// the two unit labels; with three matches it shows just "3" between the visible
				// labels.
				int count = dayList.size();
				if (count == 0) {
					String dateText = formatDate(startYear, startMonth, startDay) + " 至 " + formatDate(endYear, endMonth, endDay);
					if (isYiMode) {
						resultCountText.setText("您好，" + dateText + " 不宜\"" + keyword + "\"。");
					} else {
						resultCountText.setText("您好，" + dateText + " 不忌\"" + keyword + "\"。");
					}
					gongText.setVisibility(View.GONE);
					tianText.setVisibility(View.GONE);
				} else {
					resultCountText.setText(count + "");
					gongText.setVisibility(View.VISIBLE);
					tianText.setVisibility(View.VISIBLE);
				}
				// The adapter is made on the first result; later results swap its list and notify
				// it, because setItems alone does not refresh the list.
				if (adapter == null) {
					adapter = new ResultAdapter(activity);
					adapter.setItems(dayList);
					resultList.setAdapter(adapter);
				} else {
					adapter.setItems(dayList);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * A null selectedDate falls back to today. Months are kept 1-based throughout, so Calendar.MONTH
	 * (0-based) gets +1. The calendar field holds the construction time and serves as "today" in
	 * getDaysLater.
	 */
	public ChooseDayView(Activity activity, Calendar selectedDate) {
		this.activity = activity;
		calendar = Calendar.getInstance();
		if (selectedDate != null) {
			baseYear = selectedDate.get(Calendar.YEAR);
			baseMonth = selectedDate.get(Calendar.MONTH) + 1;
			baseDay = selectedDate.get(Calendar.DAY_OF_MONTH);
		} else {
			baseYear = calendar.get(Calendar.YEAR);
			baseMonth = calendar.get(Calendar.MONTH) + 1;
			baseDay = calendar.get(Calendar.DAY_OF_MONTH);
		}

		nongLiManager = new CnNongLiManager();
		yiColor = activity.getResources().getColor(R.color.yi);
		jiColor = activity.getResources().getColor(R.color.ji);
		whiteColor = activity.getResources().getColor(R.color.white);
		initViews();
	}

	/**
	 * Returns an empty string for year 0; otherwise the 1-based month is made 0-based and
	 * DAY_OF_WEEK is mapped to zhouY, Sunday at index 0 through Saturday at index 6.
	 */
	private String getWeekText(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		 if (year==0) {
			return "";
		}
		calendar.set(year, month - 1, day, 10, 0);
		int week = calendar.get(Calendar.DAY_OF_WEEK);
		String[] zhouY = ApplicationManager.appContext.getResources().getStringArray(R.array.zhouY);
		String weekText = "";
		if (week == Calendar.SUNDAY) {
			weekText = zhouY[0];
		} else if (week == Calendar.MONDAY) {
			weekText = zhouY[1];
		} else if (week == Calendar.TUESDAY) {
			weekText = zhouY[2];
		} else if (week == Calendar.WEDNESDAY) {
			weekText = zhouY[3];
		} else if (week == Calendar.THURSDAY) {
			weekText = zhouY[4];
		} else if (week == Calendar.FRIDAY) {
			weekText = zhouY[5];
		} else if (week == Calendar.SATURDAY) {
			weekText = zhouY[6];
		}
		return weekText;
	}

	/**
	 * Writes the Gregorian date, then converts it to lunar; elements 1 and 2 of the result are a
	 * 1-based lunar month and day, so each is reduced by one to index the name arrays, and the
	 * weekday is appended.
	 */
	private void updateDateViews(int year, int month, int day, TextView dateText, TextView lunarText) {
		dateText.setText(year + "年" + month + "月" + day + "日");
		long[] nongLi = nongLiManager.calGongliToNongli(year, month, day);
		String nongli = CnNongLiManager.lunarMonth[(int) nongLi[1] - 1] + CnNongLiManager.lunarDate[(int) nongLi[2] - 1];
		lunarText.setText(nongli + " " + getWeekText(year, month, day));
	}

	/**
	 * Numbers are not padded, so year 2000, month 3, day 5 gives "2000-3-5".
	 */
	private String formatDate(int year, int month, int day) {
		return year + "-" + month + "-" + day;
	}

	/**
	 * Treats a result of -1 as an end before the start and rejects gaps over 100 days; only a
	 * valid range starts a query. totalDays is stored first because the handler reads it when the
	 * result arrives.
	 */
	private void refreshQuery() {
		totalDays = CommonUtils.getDaysBetween(startYear, startMonth, startDay, endYear, endMonth, endDay);
		if (totalDays == -1) {
			CommonUtils.showToast(activity, "结束天在起始天之前，请重新选择");
		} else if (totalDays > 100) {
			CommonUtils.showToast(activity, "抱歉，只能查询一百天之内的信息，请重新选择");
		} else {
			startQueryThread();
		}
	}

	/**
	 * The header is a separate view added as a list header so it scrolls with the results; it is
	 * added here, before the handler sets any adapter, as older ListView versions require.
	 */
	private void initViews() {
		contentView = LayoutInflater.from(activity).inflate(R.layout.view_chooseday, null);
		headerView = LayoutInflater.from(activity).inflate(R.layout.view_chooseday_header, null);

		startTimeLayout = (LinearLayout) headerView.findViewById(R.id.ll_start_time);
		endTimeLayout = (LinearLayout) headerView.findViewById(R.id.ll_end_time);
		kindsLayout = (LinearLayout) headerView.findViewById(R.id.ll_kinds);

		startGTimeText = (TextView) headerView.findViewById(R.id.start_gtime);
		startNTimeText = (TextView) headerView.findViewById(R.id.start_ntime);
		endGTimeText = (TextView) headerView.findViewById(R.id.end_gtime);
		endNTimeText = (TextView) headerView.findViewById(R.id.end_ntime);
		resultCountText = (TextView) headerView.findViewById(R.id.result_count);
		kindsText = (TextView) headerView.findViewById(R.id.tv_kinds);

		gongText = (TextView) headerView.findViewById(R.id.tv_gong);
		tianText = (TextView) headerView.findViewById(R.id.tv_tian);

		yiText = (TextView) headerView.findViewById(R.id.tv_yi);
		jiText = (TextView) headerView.findViewById(R.id.tv_ji);
		yiText.setOnClickListener(this);
		jiText.setOnClickListener(this);
		yiJiSelector = (CalculateSelectView) headerView.findViewById(R.id.btn_yiji);
		// Must run after kindsText and resultCountText are found, since it colors them; yi styling
		// matches the default isYiMode of true.
		setYiSelected();
		kindsText.setText("嫁娶(男娶女嫁，结婚大典)");
		startTimeLayout.setOnClickListener(this);
		endTimeLayout.setOnClickListener(this);
		kindsLayout.setOnClickListener(this);

		resultList = (ListView) contentView.findViewById(R.id.search_result);
		resultList.setDivider(new ColorDrawable(Color.parseColor("#dddddd")));
		resultList.setDividerHeight(1);
		resultList.setSelector(R.drawable.selector_list_bg);
		resultList.setScrollingCacheEnabled(true);
		resultList.addHeaderView(headerView);
		resultList.setHeaderDividersEnabled(false);

		startYear = baseYear;
		startMonth = baseMonth;
		startDay = baseDay;
		updateDateViews(startYear, startMonth, startDay, startGTimeText, startNTimeText);

		// The default end is the same day one month after the base, clamped to that month's
		// length. December rolls over, so the 15th of December gives the 15th of January of the
		// next year.
		if (baseMonth == 12) {
			endYear = baseYear + 1;
			endMonth = 1;
		} else {
			endYear = baseYear;
			endMonth = baseMonth + 1;
		}
		// The calendar is set to the first of the end month so getActualMaximum gives that month's
		// length; a base of the 31st of January gives an end on the last day of February.
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.set(endYear, endMonth - 1, 1);
		endDay = Math.min(baseDay, endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		updateDateViews(endYear, endMonth, endDay, endGTimeText, endNTimeText);

		totalDays = CommonUtils.getDaysBetween(startYear, startMonth, startDay, endYear, endMonth, endDay);
		// Checks the same range rule as refreshQuery but skips its toasts.
		if (totalDays >= 0 && totalDays <= 100) {
			startQueryThread();
		}
	}

	/**
	 * A request made while a query runs shows a toast and is dropped, not queued. The worker
	 * builds its own CnNongLiManager, reads the whole range from AlmanacDatabase and sends the
	 * list to the handler, then clears the flag.
	 */
	private void startQueryThread() {
		if (isCalculating) {
			CommonUtils.showToast(activity, "正在计算中，请稍后再试...");
			return;
		}
		isCalculating = true;
		new Thread() {
			public void run() {
				AlmanacDatabase almanacDatabase = AlmanacDatabase.getInstance(activity);
				nongLiManager = new CnNongLiManager();
				ArrayList<AlmanacBean> list = almanacDatabase.getMonthAlmanac(startYear, startMonth, startDay, endYear, endMonth, endDay, nongLiManager, activity);
				Message msg = handler.obtainMessage();
				msg.what = resultMessageWhat;
				msg.obj = list;
				handler.sendMessage(msg);
				isCalculating = false;
			}
		}.start();
	}

	/**
	 * Only restyles the tabs, label, count and selector (position 0 for yi); callers set isYiMode
	 * themselves.
	 */
	private void setYiSelected() {
		yiText.setTextColor(whiteColor);
		jiText.setTextColor(yiColor);
		kindsText.setTextColor(yiColor);
		resultCountText.setTextColor(yiColor);
		yiJiSelector.setColor(yiColor);
		yiJiSelector.setSelectPosition(0);
	}

	/**
	 * Mirror of setYiSelected with the ji color and selector position 1.
	 */
	private void setJiSelected() {
		yiText.setTextColor(jiColor);
		jiText.setTextColor(whiteColor);
		kindsText.setTextColor(jiColor);
		resultCountText.setTextColor(jiColor);
		yiJiSelector.setColor(jiColor);
		yiJiSelector.setSelectPosition(1);
	}

	/**
	 * Inner class so its methods can reach nongLiManager, calendar and the start date of the
	 * enclosing view; each instance is one day that matched the filter.
	 */
	class AlmanacDayItem {
		int year = 0;
		int month = 0;
		int day = 0;
		String yi = "";
		String ji = "";

		public AlmanacDayItem(int year, int month, int day, String yi, String ji) {
			super();
			this.year = year;
			this.month = month;
			this.day = day;
			this.yi = yi;
			this.ji = ji;
		}

		/**
		 * Joins Gregorian date, lunar month and day, and weekday into one line, the same pieces
		 * updateDateViews shows; buildShareText reuses it.
		 */
		public String getDescription() {
			String dateText = year + "年" + month + "月" + day + "日";
			long[] nongLi = nongLiManager.calGongliToNongli(year, month, day);
			String nongli = CnNongLiManager.lunarMonth[(int) nongLi[1] - 1] + CnNongLiManager.lunarDate[(int) nongLi[2] - 1];
			dateText += " " + nongli + " " + getWeekText(year, month, day);
			return dateText;
		}

		/**
		 * Counts days from the construction date to this item and returns an empty string for past
		 * days. The today and tomorrow labels appear only when the start date equals the
		 * construction date; otherwise even a gap of 0 or 1 is shown as a day count.
		 */
		public String getDaysLater() {
			int currentYear = calendar.get(Calendar.YEAR);
			int currentMonth = calendar.get(Calendar.MONTH) + 1;
			int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
			int days = CommonUtils.getDaysBetween(currentYear, currentMonth, currentDay, year, month, day);
			if (days < 0) {
				return "";
			} else if (currentYear == startYear && currentMonth == startMonth && currentDay == startDay) {
				if (days == 0) {
					return " 今天";
				} else if (days == 1) {
					return " 明天";
				} else {
					return " " + days + "天后";
				}
			} else {
				return " " + days + "天后";
			}
		}
	}

	/**
	 * Holds the filtered days; items starts as an empty list, so getCount is 0 before the first
	 * result.
	 */
	class ResultAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<AlmanacDayItem> items = new ArrayList<AlmanacDayItem>();
		private ResultViewHolder holder;
		private String lastDescription = "";
		private String lastDaysLater = "";

		/**
		 * Read by buildShareText so the shared text lists the rows on screen.
		 */
		public ArrayList<AlmanacDayItem> getItems() {
			return items;
		}

		public void setItems(ArrayList<AlmanacDayItem> items) {
			this.items = items;
		}

		public ResultAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ResultViewHolder();
				convertView = LayoutInflater.from(activity).inflate(R.layout.choose_day_result_item, null);
				holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_time_date);
				holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
				holder.daysText = (TextView) convertView.findViewById(R.id.tv_days);
				holder.addButton = (ImageButton) convertView.findViewById(R.id.ibtn);
				convertView.setTag(holder);
			} else {
				holder = (ResultViewHolder) convertView.getTag();
			}
			final int year = items.get(position).year;
			final int month = items.get(position).month;
			final int day = items.get(position).day;
			lastDescription = items.get(position).getDescription();
			lastDaysLater = items.get(position).getDaysLater();
			holder.timeText.setText(lastDescription);
			holder.daysText.setText(lastDaysLater);
			holder.timeLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, AlmanacActivity.class);
					intent.putExtra("year", year);
					intent.putExtra("month", month);
					intent.putExtra("date", day);
					context.startActivity(intent);
				}
			});
			holder.addButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent addIntent = new Intent(context, AddRecordActivity.class);
					addIntent.putExtra("year", year);
					addIntent.putExtra("month", month);
					addIntent.putExtra("date", day);
					addIntent.putExtra("type", 1);
					activity.startActivity(addIntent);
				}
			});
			return convertView;
		}

		class ResultViewHolder {
			private RelativeLayout timeLayout;
			private TextView timeText;
			private TextView daysText;
			private ImageButton addButton;
		}
	}

	/**
	 * Without an adapter, before any result, only the signature line is returned. Otherwise the
	 * range comes first, then either a "not" sentence or a header line with one description per
	 * match; two matches give the range, the header, two day lines and the signature.
	 */
	private String buildShareText() {
		StringBuffer sb = new StringBuffer();
		if (adapter != null) {
			sb.append(formatDate(startYear, startMonth, startDay) + " 至 " + formatDate(endYear, endMonth, endDay));
			ArrayList<AlmanacDayItem> adapterItems = adapter.getItems();
			int itemCount = adapterItems.size();
			if (itemCount == 0) {
				if (isYiMode) {
					sb.append("不宜\"" + keyword + "\"。");
				} else {
					sb.append("不忌\"" + keyword + "\"。");
				}
			} else {
				sb.append(isYiMode ? "适宜" : "禁忌");
				sb.append("\"" + keyword + "\"的日子有：\n");
				for (int i = 0; i < itemCount; i++) {
					sb.append(adapterItems.get(i).getDescription());
					sb.append("\n");
				}
			}
		}
		sb.append("\n@天气万年历");
		return sb.toString();
	}

	/**
	 * Does nothing if share was never called.
	 */
	public void dismissShare() {
		if (shareDialog != null) {
			shareDialog.dismissProgress();
		}
	}

	public View getContentView() {
		return contentView;
	}

	/**
	 * Sets the end to one month after the start; Calendar.add clamps the day, so a start on the
	 * 31st of January ends on the last day of February, and December rolls into January of the
	 * next year.
	 */
	public void resetEndDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, startDay);
		calendar.set(Calendar.MONTH, startMonth - 1);
		calendar.set(Calendar.YEAR, startYear);
		calendar.add(Calendar.MONTH, 1);
		endYear = calendar.get(Calendar.YEAR);
		endMonth = calendar.get(Calendar.MONTH) + 1;
		endDay = calendar.get(Calendar.DAY_OF_MONTH);
		updateDateViews(endYear, endMonth, endDay, endGTimeText, endNTimeText);
	}

	/**
	 * Shows the share dialog with the built text, then 100 ms later asks ScreenShot, through the
	 * same handler, to capture the activity.
	 */
	public void share() {
		String shareText = buildShareText();
		shareDialog = new ShareDialog(activity);
		shareDialog.setShareInfo("天气万年历——择日", shareText, AppConstants.tempDir + "shot.jpg", "http://www.calendar.example/");
		shareDialog.show();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ScreenShot.saveScreenshot(activity, handler, 12);
			}
		}, 100);
	}

	@Override
	public void onClick(View v) {
		//*本地阳历，选择阴历时，默认转为相应年月日
		switch (v.getId()) {
		case R.id.ll_start_time:// WheelDate
			wheelDialog = new DateTimeWheelDialog(activity, true, startYear, startMonth, startDay);
			wheelDialog.setPositiveButton(activity.getResources().getString(R.string.btn_ok), new OnClickListener() {
				@Override
				public void onClick(View v) {
					wheelDialog.cancel();
					if (wheelDialog.isGregorian) {//阳历
						startYear = wheelDialog.year;
						startMonth = wheelDialog.month;
						startDay = wheelDialog.day;
					} else {//阴历
						CnNongLiManager manager = new CnNongLiManager();
						long[] result = manager.nongliToGongli(wheelDialog.year, wheelDialog.month, wheelDialog.day, wheelDialog.isLeap);
						startYear = (int) result[0];
						startMonth = (int) result[1];
						startDay = (int) result[2];
					}
					updateDateViews(startYear, startMonth, startDay, startGTimeText, startNTimeText);
					// The end is moved to a month after the new start before the query, so a new
					// start cannot leave the range reversed or over 100 days.
					resetEndDate();
					refreshQuery();
				}
			});
			wheelDialog.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), null);
			wheelDialog.show();
			break;
		case R.id.ll_end_time:// WheelDate
			wheelDialog = new DateTimeWheelDialog(activity, true, endYear, endMonth, endDay);
			wheelDialog.setPositiveButton(activity.getResources().getString(R.string.btn_ok), new OnClickListener() {
				@Override
				public void onClick(View v) {
					wheelDialog.cancel();
					if (wheelDialog.isGregorian) {
						endYear = wheelDialog.year;
						endMonth = wheelDialog.month;
						endDay = wheelDialog.day;
					} else {
						CnNongLiManager manager = new CnNongLiManager();
						long[] result = manager.nongliToGongli(wheelDialog.year, wheelDialog.month, wheelDialog.day, wheelDialog.isLeap);
						endYear = (int) result[0];
						endMonth = (int) result[1];
						endDay = (int) result[2];
					}
					updateDateViews(endYear, endMonth, endDay, endGTimeText, endNTimeText);
					CommonUtils.log("end_time: " + endYear + endMonth + endDay);
					refreshQuery();
				}
			});
			wheelDialog.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), null);
			wheelDialog.show();
			break;
		case R.id.ll_kinds:
			// A second tap while the kind dialog is showing is ignored, so only one listener is
			// set at a time.
			if (kindsDialog != null && kindsDialog.isShowing()) {
				return;
			}
			kindsDialog = new AlmanacSelectDialog(activity);
			kindsDialog.setListener(new AlmanacSelectDialog.OnItemChosenListener() {
				@Override
				public void onSelected(String keywordParam, String description) {
					kindsText.setText(description);
					keyword = keywordParam;
					refreshQuery();
				}
			});
			break;
		// Each tab sets the mode, restyles the header and reruns the query with the current range
		// and keyword.
		case R.id.tv_yi:
			isYiMode = true;
			setYiSelected();
			refreshQuery();
			break;
		case R.id.tv_ji:
			isYiMode = false;
			setJiSelected();
			refreshQuery();
			break;
		}
	}
}
