/*
 * Shows an almanac page for a selected date, which the user can swipe through, pick from a wheel
 * dialog or reset to today. The flow view holds three AlmanacViews: the day before, the selected
 * day and the day after. When a swipe changes the page, the date of the view now reported as
 * selected becomes the selection, and only the preView or nextView neighbour is rebuilt, chosen by
 * isNext. The shared calendar field is scratch for every date step, so each method sets it before
 * reading it. Months are kept 1-based and reduced by one at each Calendar call.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.common.AdEventTracker;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.MenuPopup;
import cn.ralvitor.ecalendar.common.MyFlowViewHorizontal;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.wheel.DateTimeWheelDialog;
import cn.weather.cool.R;

import java.util.Calendar;

public class AlmanacActivity extends EFragmentActivity implements View.OnClickListener {
	private Button backButton, moreButton, todayButton;
	private TextView titleView;
	private MyFlowViewHorizontal flowView;
	
	private Calendar calendar;
	private AlmanacView[] dayViews = new AlmanacView[3];
	private DateTimeWheelDialog dialog;
	
	private int todayYear, todayMonth, todayDay;
	private int selectedYear, selectedMonth, selectedDay;
	
	/**
	 * adFree comes from ApplicationManager.isActive() and decides whether back opens ECalendar;
	 * showAd is read from preferences in onCreate.
	 */
	boolean adFree, showAd;
	
	private String[] shareItems;
	AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions past the current shareItems array are ignored; item 0 shares the centre
			// page and item 1 reloads its data.
			if(position >= shareItems.length)
				return;
			switch (position) {
			case 0:
				((AlmanacView)flowView.getNowSelectView()).shareAlmanac();
				break;
			case 1:
				refreshCurrentView();
				break;
			}
		}
	};

	/**
	 * Runs requestAlmanacData of the centre view on a new background thread instead of the UI
	 * thread.
	 */
	public void refreshCurrentView() {
		new Thread() {
			public void run() {
				super.run();
				((AlmanacView)flowView.getNowSelectView()).requestAlmanacData();
			};
		}.start();
	}
	
	private MyFlowViewHorizontal.FlowListener flowListener = new MyFlowViewHorizontal.FlowListener() {
		
		@Override
		public void onPageChanged(boolean isNext) {
			// Takes the date from the view now reported as selected, so the selection follows the
			// swipe before any neighbour is rebuilt from it.
			AlmanacView view = ((AlmanacView)flowView.getNowSelectView());
			selectedYear = view.year;
			selectedMonth = view.month;
			selectedDay = view.day;
			
			if(!isNext)
				loadPreView(selectedYear, selectedMonth, selectedDay);
			else
				loadNextView(selectedYear, selectedMonth, selectedDay);
			
			// The today button shows only while the selection differs from today in year, month or
			// day.
			if(todayDay != selectedDay
					|| todayMonth !=selectedMonth
					|| todayYear != selectedYear)
				todayButton.setVisibility(View.VISIBLE);
			else
				todayButton.setVisibility(View.GONE);
			
			calendar.set(selectedYear, selectedMonth - 1, selectedDay);
			updateTitle(calendar);
		}
	};

	/**
	 * Gives the preView the day before the given date. Calendar.add rolls across month and year
	 * ends, so day 1 of month 3 yields the last day of month 2, and day 1 of month 1 yields day 31
	 * of month 12 of the previous year.
	 */
	private void loadPreView(int year, int month, int date) {
		calendar.set(year, month - 1, date);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		int y = calendar.get(Calendar.YEAR);
		int m = calendar.get(Calendar.MONTH) + 1;
		int d = calendar.get(Calendar.DAY_OF_MONTH);
		((AlmanacView)flowView.getPreView()).setDate(y, m, d);
	}
	
	/**
	 * Mirror of loadPreView for the day after; the last day of a month rolls over to day 1 of the
	 * next.
	 */
	private void loadNextView(int year, int month, int date) {
		calendar.set(year, month - 1, date);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		int y = calendar.get(Calendar.YEAR);
		int m = calendar.get(Calendar.MONTH) + 1;
		int d = calendar.get(Calendar.DAY_OF_MONTH);
		((AlmanacView)flowView.getNextView()).setDate(y, m, d);
	}

	@Override
	public boolean useGestureView() {
		return false;
	}
	
	/**
	 * Needs the selected fields and todayButton set first, as onCreate does. Each loop pass resets
	 * the calendar to the selection before adding, so offsets do not add up; i - 1 is also passed
	 * as the view's last argument.
	 */
	public void initViews() {
		calendar = Calendar.getInstance();
		for(int i=0; i<dayViews.length; i++){
			calendar.set(selectedYear, selectedMonth - 1, selectedDay);
			calendar.add(Calendar.DAY_OF_MONTH, i - 1);//依次为选中日期的前一天、当天和后一天
			dayViews[i] = new AlmanacView(this,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DAY_OF_MONTH),
					i - 1);
		}
		
		if(todayDay == selectedDay
				&& todayMonth == selectedMonth
				&& todayYear == selectedYear)
			todayButton.setVisibility(View.GONE);
		else
			todayButton.setVisibility(View.VISIBLE);
		// Leaves the shared calendar on the selected day, which onCreate then passes to
		// updateTitle.
		calendar.set(selectedYear, selectedMonth - 1, selectedDay);
		
		flowView = (MyFlowViewHorizontal) findViewById(R.id.myflowview);
		flowView.setViews(dayViews[0], dayViews[1], dayViews[2]);//加载了前、中、后三个view
		flowView.setMyFlowViewHorizontalListener(flowListener);
		flowView.setIsUseAnimationWhenScroll(false);	//关闭左右View切换动画
	}
	
	/**
	 * Re-dates all three views around the selection and updates the title; callers set the
	 * selected fields first.
	 */
	public void refreshDate() {
		((AlmanacView)flowView.getNowSelectView()).setDate(selectedYear, selectedMonth, selectedDay);
		loadNextView(selectedYear, selectedMonth, selectedDay);
		loadPreView(selectedYear, selectedMonth, selectedDay);
		calendar.set(selectedYear, selectedMonth - 1, selectedDay);
		updateTitle(calendar);
	}
	
	/**
	 * Joins the year, the year string, the month through CommonUtils.formatTwoDigits and the month
	 * string. The day is not in the title, so moving within one month skips setText.
	 */
	private void updateTitle(Calendar calendar) {
		int month = calendar.get(Calendar.MONTH) + 1;
		String text = calendar.get(Calendar.YEAR)
				+ getResources().getString(R.string.str_year)
				+ CommonUtils.formatTwoDigits(month)
				+ getResources().getString(R.string.str_month);
		if(!text.equals(titleView.getText().toString()))
			titleView.setText(text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				// Without adFree, the main ECalendar screen is started before this one finishes.
				if(!adFree) {
					Intent intent = new Intent(this, ECalendar.class);
					startActivity(intent);
				}
				finish();
				break;
			case R.id.btn_jin:
				selectedYear = todayYear;
				selectedMonth = todayMonth;
				selectedDay = todayDay;
				todayButton.setVisibility(View.GONE);
				// The thread only posts refreshDate back with runOnUiThread, so the views
				// themselves change on the UI thread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						AlmanacActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshDate();
							}
						});
					}
				}).start();
				break;
			case R.id.btn_more:
				// The second label depends on whether the centre view reports isNeedNetRefresh();
				// choosing it calls refreshCurrentView.
				shareItems = new String[] {
						getString(R.string.btn_share),
						((AlmanacView)flowView.getNowSelectView()).isNeedNetRefresh() ? "白话文" : "古文"
				};
				new MenuPopup(this, shareItems, shareItemClickListener).show(moreButton);
				break;
			case R.id.title_gtime:
				// Returns while a picker is still showing, so only one is open at a time.
				if(dialog != null && dialog.isShowing())
					return;
				dialog = new DateTimeWheelDialog(this,
						true, selectedYear, selectedMonth, selectedDay);
				dialog.setPositiveButton(getResources().getString(R.string.btn_ok),
						new View.OnClickListener() {
							public void onClick(View v) {
								dialog.cancel();
								// When isGregorian is true the picked values are used as they are.
								// Otherwise they go through nongliToGongli, and slots 0–2 of its
								// result are year, month and day.
								if(dialog.isGregorian){
									selectedYear = dialog.year;
									selectedMonth = dialog.month;
									selectedDay = dialog.day;
								} else {
									CnNongLiManager nongLiManager = new CnNongLiManager();
									long[] date = nongLiManager.nongliToGongli(dialog.year, dialog.month, dialog.day, dialog.isLeap);
									selectedYear = (int)date[0];
									selectedMonth = (int)date[1];
									selectedDay = (int)date[2];
								}
								refreshDate();
								// Same rule as onPageChanged: the today button shows whenever the
								// picked day differs from today.
								if(todayDay != selectedDay 
										|| todayMonth !=selectedMonth
										|| todayYear != selectedYear){
									todayButton.setVisibility(View.VISIBLE);
								}else{
									todayButton.setVisibility(View.GONE);
								}
							}
						});
				// The negative button jumps back to today instead of just closing.
				dialog.setNegativeButton(getResources().getString(R.string.back2today), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.cancel();
						selectedYear = todayYear;
						selectedMonth = todayMonth;
						selectedDay = todayDay;
						refreshDate();
						todayButton.setVisibility(View.GONE);
					}
				});
				dialog.show();
				break;
		}	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_almanac);
		applyTheme((RelativeLayout) findViewById(R.id.layout_root));
		adFree = ApplicationManager.getInstance().isActive();
		
		// Today is taken once here, with a 1-based month to match the selected fields.
		Calendar c = Calendar.getInstance();
		todayYear = c.get(Calendar.YEAR);
		todayMonth = c.get(Calendar.MONTH) + 1;
		todayDay = c.get(Calendar.DAY_OF_MONTH);
		
		// Only the year key is tested; a missing month or date key reads as 0 from getInt. Month
		// is 1-based here.
		if(getIntent().hasExtra("year")){
			selectedYear = getIntent().getExtras().getInt("year");
			selectedMonth = getIntent().getExtras().getInt("month");
			selectedDay = getIntent().getExtras().getInt("date");
		}else{
			selectedYear = todayYear;
			selectedMonth = todayMonth;
			selectedDay = todayDay;
		}

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		moreButton = (Button) findViewById(R.id.btn_more);
		moreButton.setOnClickListener(this);
		todayButton = (Button) findViewById(R.id.btn_jin);
		todayButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.title_gtime);
		titleView.setOnClickListener(this);
		
		// initViews must run after the buttons and the selection are set and before updateTitle,
		// which reads the calendar that initViews creates.
		initViews();
		updateTitle(calendar);

		showAd = CalendarPreferences.getInstance(getApplicationContext()).isShowAlmanacAndWeatherInMyday();
		
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {//响应按键事件
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Closes any share UI of the centre view when the screen is left.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		((AlmanacView)flowView.getNowSelectView()).dismissShare();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdEventTracker.reportEvent("page_view", -4021L, 4);
	}
	
}
