/*
 * Lets the user edit a note's start time, optional end time, all-day flag, reminder lead time and
 * repeat rule, starting from the serialized note, reminder and repeat strings in the launching
 * Intent and returning the edited values as Intent extras on save. onCreate must run initData,
 * findViews and refreshViews in that order: the first parses the incoming strings into the
 * start/end integer fields and display strings, the second binds the widgets, and the third labels
 * them. Times are picked in an embedded SelectTimeView, built from a fresh NewSelectTimeBean each
 * time it is shown, and its result and all-day callbacks write back into the same shared fields.
 * Reminder and repeat choices come back from two child activities through onActivityResult and are
 * applied through handler. On save, fillResultBean turns the shared fields into newBean, computing
 * the notification time and the weekday mask.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.NewSelectTimeBean;
import cn.ralvitor.ecalendar.bean.RepeatSettingBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.tools.task.widget.SelectTimeView;
import cn.weather.cool.R;

import java.math.BigInteger;
import java.util.Calendar;

/**
 * Acts as the click listener for the back and save buttons and every selectable row; onClick
 * dispatches on view identity.
 */
public class SettingNoticeDateActivity extends EFragmentActivity implements View.OnClickListener {
	private RelativeLayout rootLayout;
	private Button backButton;
	private Button saveButton;
	private LinearLayout startTimeLayout;
	private LinearLayout endTimeLayout;
	private LinearLayout noticeLayout;
	private LinearLayout replyLayout;
	private LinearLayout alldayLayout;
	private TextView startTimeText;
	private TextView endTimeText;
	private TextView noticeText;
	private TextView replyText;
	private CheckBox alldayCheckBox;
	private Animation slideInAnim;
	private Animation slideOutAnim;

	private String yearUnit;
	private String monthUnit;
	private String dayUnit;
	
	/**
	 * Follows the picker result and the row toggle, but fillResultBean saves the checkbox state,
	 * not this field.
	 */
	private boolean allDay = false;
	/**
	 * A value of 1 selects year/month/day formatting in formatDate; any other value uses the
	 * CnNongLiManager tables. The picker's isNormal replaces it.
	 */
	private int calendarType = 1;
	
	/**
	 * Months are held 1-based; every Calendar call subtracts 1 on set and adds 1 on get.
	 */
	private int startYear ;
	private int startMonth ;
	private int startDate ;
	private int startHour ; 
	private int startMinute;
	private int endYear ;
	private int endMonth ;
	private int endDate ;
	private int endHour ; 
	private int endMinute;
	
	/**
	 * Display strings cached from the numeric fields and rebuilt whenever those change.
	 */
	private String startDateStr = "";
	private String startTimeStr = "";
	private String endDateStr = "";
	private String endTimeStr = "";
	
	/**
	 * Reminder lead in milliseconds, with -1 meaning no reminder; fillResultBean subtracts it from
	 * the start instant and stores it divided by 1000.
	 */
	private int advanceTime = 0;
	private RepeatSettingBean repeatSetting;
	/**
	 * Carries is_allday, end_date and stop_date into newBean.recordData on save.
	 */
	private DataRecordBean dataRecord = null;
	private NoteTableDataBean newBean = new NoteTableDataBean();

	/**
	 * True when the incoming note had a nonzero end_date or the picker reported an end selection;
	 * it decides whether end labels and end_date are written.
	 */
	private boolean hasEndTime = false;
	private NoteTableDataBean originalBean = new NoteTableDataBean();
	private String advanceStr = "";

	/**
	 * Rebuilt from the current fields every time the picker is shown, so the picker opens on the
	 * values last loaded.
	 */
	private NewSelectTimeBean selectTimeBean = null;
	private SelectTimeView selectTimeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// dataRecord is created before any click can reach fillResultBean, which fills it on save.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_notice_date);
		dataRecord = new DataRecordBean();
		initData();
		findViews();
		refreshViews();
	}

	private void initData() {
		advanceStr = getIntent().getStringExtra("advanceStr");
		advanceTime = getIntent().getIntExtra("advanceTime", 0);
		String beanStr = getIntent().getStringExtra("beanStr");
		// The note fields are parsed first, then its data string is expanded into recordData,
		// which the end-time and all-day checks below and in refreshViews read.
		originalBean.stringToBean(beanStr);
		originalBean.convert2DataBean(originalBean.data);
		
		yearUnit = getString(R.string.str_year);
		monthUnit = getString(R.string.str_month);
		dayUnit = getString(R.string.str_day);
		
		startYear = originalBean.syear ;
		startMonth = originalBean.smonth ;
		startDate = originalBean.sdate ;
		startHour = originalBean.shour ; 
		startMinute = originalBean.sminute;
		
		// calendarType is still its initial 1 here, so the incoming start is always shown in the
		// year/month/day form.
		startDateStr = formatDate(startYear,startMonth,startDate,calendarType == 1);
		startTimeStr = CommonUtils.formatTwoDigits(startHour) + ":" + CommonUtils.formatTwoDigits(startMinute);
		
		Calendar calendar = Calendar.getInstance();
		// A stored end_date of 0 counts as no end time.
		if(originalBean.recordData != null && originalBean.recordData.end_date != 0){
			hasEndTime = true;
			calendar.setTimeInMillis(originalBean.recordData.end_date);
		}else{
			// Without an end time the default end is one hour after the start, and Calendar
			// carries any overflow; for example, a start of 31 Dec 23:30 gives an end of 1 Jan
			// 00:30 in the next year.
			calendar.set(startYear, startMonth -1, startDate,startHour, startMinute);
			calendar.setTimeInMillis(calendar.getTimeInMillis() + 1000*3600);
		}
		endYear = calendar.get(Calendar.YEAR);
		endMonth = calendar.get(Calendar.MONTH) + 1;
		endDate = calendar.get(Calendar.DAY_OF_MONTH);
		endHour = calendar.get(Calendar.HOUR_OF_DAY);
		endMinute = calendar.get(Calendar.MINUTE);
		
		endDateStr = formatDate(endYear,endMonth,endDate ,calendarType == 1);
		endTimeStr = CommonUtils.formatTwoDigits(endHour) + ":" +  CommonUtils.formatTwoDigits(endMinute);
		
		String repeatStr = getIntent().getStringExtra("repeatStr");
		if(repeatSetting == null ){
			repeatSetting = new RepeatSettingBean();
		}
		// The parsed result replaces the field, so the bean created above only serves as the
		// object that stringToBean is called on.
		repeatSetting = repeatSetting.stringToBean(repeatStr);
		
		// Both 300 ms animations are applied to the picker container by setSelectTimeVisible.
		slideInAnim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
		slideInAnim.setDuration(300);
		slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
		slideOutAnim.setDuration(300);
		
	}
	
	private void findViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.ll_root);
		applyTheme(rootLayout);
		
		backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		
		saveButton = (Button) findViewById(R.id.btn_save);
		saveButton.setOnClickListener(this);
		
		alldayLayout = (LinearLayout)findViewById(R.id.ll_select_allday);
		alldayLayout.setOnClickListener(this);
		
		alldayCheckBox = (CheckBox)findViewById(R.id.cb_allday);
		
		startTimeLayout = (LinearLayout)findViewById(R.id.ll_select_time_start);
		endTimeLayout = (LinearLayout)findViewById(R.id.ll_select_time_end);
		noticeLayout = (LinearLayout)findViewById(R.id.ll_select_notice);
		replyLayout = (LinearLayout)findViewById(R.id.ll_select_reply);
		
		startTimeLayout.setOnClickListener(this);
		endTimeLayout.setOnClickListener(this);
		noticeLayout.setOnClickListener(this);
		replyLayout.setOnClickListener(this);
		
		startTimeText = (TextView)findViewById(R.id.text_time_now_start);
		endTimeText = (TextView)findViewById(R.id.text_time_now_end);
		noticeText = (TextView)findViewById(R.id.text_notice_now);
		replyText = (TextView)findViewById(R.id.text_reply_now);
		
		// The container into which setSelectTimeVisible inserts each new SelectTimeView.
		selectTimeContainer = (LinearLayout)findViewById(R.id.ll_contains_selecttime);

	}

	/**
	 * All-day notes show dates only, and other notes add the HH:mm string. Without recordData the
	 * note is shown as timed with no end.
	 */
	private void refreshViews() {
		// -1 shows a fixed no-reminder label instead of advanceStr.
		if(advanceTime == -1){
			noticeText.setText("不提醒");
		}else{
			noticeText.setText(advanceStr);
		}
		
		if(originalBean.recordData != null){
			if(originalBean.recordData.is_allday == 1){
				alldayCheckBox.setChecked(true);
				
				if(originalBean.recordData.end_date != 0){
					startTimeText.setText(startDateStr);
					endTimeText.setText(endDateStr);
				}else{
					startTimeText.setText(startDateStr);
					endTimeText.setText("未设置");
				}
			}else{
				alldayCheckBox.setChecked(false);
				
				if(originalBean.recordData.end_date != 0){
					startTimeText.setText(startDateStr + " " + startTimeStr);
					endTimeText.setText(endDateStr + " " + endTimeStr);
				}else{
					startTimeText.setText(startDateStr + " " + startTimeStr);
					endTimeText.setText("未设置");
				}
			}
		}else{
			startTimeText.setText(startDateStr + " " + startTimeStr);
			endTimeText.setText("未设置");
		}
		// The repeat label is the stop text followed by the cycle text.
		if(repeatSetting != null){
			replyText.setText(repeatSetting.stopStr + " " + repeatSetting.cycleStr); 
		}else{
			replyText.setText("提醒一次");
		}
	}
	
	/**
	 * Copies the picker's result into the start and end fields and relabels them. It sets
	 * hasEndTime to whether the picker returned an end time. selectTimeBean has to exist already, and it is
	 * created whenever the picker is shown.
	 */
	private void loadSelectTime(String beanStr, boolean hasEndTime) {
		selectTimeBean.stringToBean(beanStr);

		startYear = selectTimeBean.s_year;
		startMonth = selectTimeBean.s_month;
		startDate = selectTimeBean.s_date;
		startHour = selectTimeBean.s_hour;
		startMinute = selectTimeBean.s_minute;
		endYear = selectTimeBean.e_year;
		endMonth = selectTimeBean.e_month;
		endDate = selectTimeBean.e_date;
		endHour = selectTimeBean.e_hour;
		endMinute = selectTimeBean.e_minute;

		// Later formatDate calls follow the picker's calendar through calendarType; allDay is
		// updated here, but the checkbox is not.
		calendarType = selectTimeBean.isNormal;
		allDay = selectTimeBean.isAllDayTask;

		this.hasEndTime = hasEndTime;
		if(hasEndTime){
			if(allDay){
				startDateStr = formatDate(startYear,startMonth,startDate,calendarType == 1);
				startTimeStr = CommonUtils.formatTwoDigits(startHour) + ":" + CommonUtils.formatTwoDigits(startMinute);
				startTimeText.setText(startDateStr);
				
				endDateStr = formatDate(endYear,endMonth,endDate,calendarType == 1);
				endTimeStr = CommonUtils.formatTwoDigits(endHour) + ":" +  CommonUtils.formatTwoDigits(endMinute);
				endTimeText.setText(endDateStr);
			}else{
				startDateStr = formatDate(startYear,startMonth,startDate,calendarType == 1);
				startTimeStr = CommonUtils.formatTwoDigits(startHour) + ":" + CommonUtils.formatTwoDigits(startMinute);
				startTimeText.setText(startDateStr + " " + startTimeStr);
				
				endDateStr = formatDate(endYear,endMonth,endDate,calendarType == 1);
				endTimeStr = CommonUtils.formatTwoDigits(endHour) + ":" +  CommonUtils.formatTwoDigits(endMinute);
				endTimeText.setText(endDateStr + " " + endTimeStr);
			}
		}else{
			if(allDay){
				startDateStr = formatDate(startYear,startMonth,startDate,calendarType == 1);
				startTimeStr = CommonUtils.formatTwoDigits(startHour) + ":" + CommonUtils.formatTwoDigits(startMinute);
				startTimeText.setText(startDateStr);
			}else{
				startDateStr = formatDate(startYear,startMonth,startDate,calendarType == 1);
				startTimeStr = CommonUtils.formatTwoDigits(startHour) + ":" + CommonUtils.formatTwoDigits(startMinute);
				startTimeText.setText(startDateStr + " " + startTimeStr);
			}
			endTimeText.setText("未设置");
		}
	}

	LinearLayout selectTimeContainer;
	/**
	 * Showing always builds a new bean and view from the current fields, discarding the previous
	 * picker, and attaches both listeners before inserting it. Hiding only animates the container
	 * out and leaves selectTimeView set, which onClick checks to decide whether to rebuild.
	 */
	private void setSelectTimeVisible(boolean visible){
		if(visible){
			createSelectTimeBean();
			selectTimeView = new SelectTimeView(this,selectTimeBean,false,true);
			selectTimeView.setClickEvent(resultListener);
			selectTimeView.setmCallBack(selectCallback);
			selectTimeContainer.removeAllViews();
			selectTimeContainer.addView(selectTimeView);
			selectTimeContainer.setAnimation(slideInAnim);
			selectTimeContainer.setVisibility(View.VISIBLE);
		}else{
			selectTimeContainer.setAnimation(slideOutAnim);
			selectTimeContainer.setVisibility(View.GONE);
		}
	}
	
	private SelectTimeView.ResultListener resultListener = new SelectTimeView.ResultListener() {

		@Override
		public void onResult(int type, Intent intent) {
			// 1: a time was picked, 0: dismissed; any other result keeps the picker open
			if(type == 1){
				String beanStr = intent.getStringExtra("returnMsg");
				boolean isEndDateTimeSelected = intent.getBooleanExtra("isEndDateTimeSelected", false);
				
				// The end-selection flag becomes hasEndTime, so picking only a start drops a
				// previously loaded end.
				loadSelectTime(beanStr,isEndDateTimeSelected);
			}else if(type != 0){
				return;
			}
			setSelectTimeVisible(false);
		}
	};
	
	/**
	 * Only type 3, the picker's own all-day switch, is handled: flag true unchecks the box and
	 * flag false checks it.
	 */
	private SelectTimeView.SelectCallback selectCallback = new SelectTimeView.SelectCallback() {
		@Override
		public void onSelect(int type, boolean flag) {
			switch(type){
			case 1:
				break;
			case 2:
				break;
			case 3:
				if(flag){
					alldayCheckBox.setChecked(false);
					
					// Turning all-day off resets the times to a fixed 10:00 to 11:00 window and
					// keeps the dates.
					startHour = 10;
					startMinute = 0;
					endHour = 11;
					endMinute = 0;

					startDateStr = formatDate(startYear,startMonth,startDate,calendarType == 1);
					startTimeStr = CommonUtils.formatTwoDigits(startHour) + ":" + CommonUtils.formatTwoDigits(startMinute);
					startTimeText.setText(startDateStr + " " + startTimeStr);

					if(hasEndTime){
						endDateStr = formatDate(endYear,endMonth,endDate,calendarType == 1);
						endTimeStr = CommonUtils.formatTwoDigits(endHour) + ":" +  CommonUtils.formatTwoDigits(endMinute);
						endTimeText.setText(endDateStr + " " + endTimeStr);
					}else{
						endTimeText.setText("未设置");
					}

				}else{
					// Only the checkbox changes here, not allDay; fillResultBean reads the
					// checkbox.
					alldayCheckBox.setChecked(true);
					
					startDateStr = formatDate(startYear,startMonth,startDate,calendarType == 1);
					startTimeStr = CommonUtils.formatTwoDigits(startHour) + ":" + CommonUtils.formatTwoDigits(startMinute);
					startTimeText.setText(startDateStr);

					if(hasEndTime){
						endDateStr = formatDate(endYear,endMonth,endDate,calendarType == 1);
						endTimeStr = CommonUtils.formatTwoDigits(endHour) + ":" +  CommonUtils.formatTwoDigits(endMinute);
						endTimeText.setText(endDateStr);
					}else{
						endTimeText.setText("未设置");
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Created during construction with the no-argument Handler, so it runs on the thread that
	 * built the activity. onActivityResult posts 2000 and 2001; 5 shows a toast and 41 does
	 * nothing.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch(msg.what){
			case 5:
				CommonUtils.showToast(SettingNoticeDateActivity.this, "检查您的网络点击获取天气");
				break;
			case 41:
				
				break;
			case 2000://选中提醒
				noticeText.setText(advanceStr);
				break;
			case 2001://设置重复结果
				// obj carries the raw repeat string returned by SettingNoticeRepeatActivity.
				String beanStr = (String) msg.obj;
				if(repeatSetting == null){
					repeatSetting = new RepeatSettingBean();
				}
				repeatSetting = repeatSetting.stringToBean(beanStr);
				
				replyText.setText(repeatSetting.stopStr + " " + repeatSetting.cycleStr); 
				break;
			default:
				break;
			}
		}
	};
	
	// Reads a string of binary digits and returns its decimal value, 0 if it does not fit an int
	public int binaryToInt(String binaryDigits) {
		// For example, "0010000" parses to 16; the decimal text of the BigInteger is then parsed
		// back as an int.
		BigInteger value = new BigInteger(binaryDigits, 2);
		int number = 0;
		try {
			number = Integer.parseInt(value.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return number;
	}
	
	/**
	 * The normal form joins the year, month and day with the unit strings that initData sets, so
	 * it relies on initData having run; year 0 drops the year part. The other form indexes
	 * CnNongLiManager.lunarMonth and lunarDate with month-1 and date-1, and a zero month or date
	 * gives an empty string.
	 */
	public String formatDate(int year, int month, int date, Boolean isNormal) {
		if(isNormal) {
			if(year == 0) {
				return CommonUtils.formatTwoDigits(month) + monthUnit + CommonUtils.formatTwoDigits(date) + dayUnit;
			}else {
				return year + yearUnit + CommonUtils.formatTwoDigits(month) + monthUnit + CommonUtils.formatTwoDigits(date) + dayUnit;
			}
		}else {	
			if(month == 0 || date == 0){
				return "";
			}
			if(year == 0 ) {
				return CnNongLiManager.lunarMonth[month - 1] + CnNongLiManager.lunarDate[date - 1];
			}else {
				return year + yearUnit + CnNongLiManager.lunarMonth[month - 1] + CnNongLiManager.lunarDate[date - 1];
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled: request 1000 is the reminder screen and 2000 is the repeat
		// screen. Labels are updated through handler.
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			if(requestCode == 1000){
				// The fields are set before the message is sent so that case 2000 displays the new
				// advanceStr.
				advanceStr = data.getStringExtra("advanceStr");
				advanceTime = data.getIntExtra("advanceTime", 0);
				handler.sendEmptyMessage(2000);
			}else if(requestCode == 2000){
				String repeatStr = data.getStringExtra("repeatStr");
				handler.obtainMessage(2001, repeatStr).sendToTarget();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == backButton){
			finish();
		}else if(v == saveButton){
			fillResultBean();

			Intent data = new Intent();
			data.putExtra("beanStr", newBean.beanToString());
			data.putExtra("advanceStr", advanceStr);
			data.putExtra("advanceTime", advanceTime);
			data.putExtra("advanceTime", advanceTime);
			data.putExtra("repeatStr", repeatSetting != null ? repeatSetting.beanToString(): "");
			setResult(RESULT_OK,data);
			finish();
		}else if(v == startTimeLayout){
			// The picker is rebuilt only when none exists or it is hidden, so tapping the other
			// row while it is open switches between start and end without resetting its values.
			if(selectTimeView == null || selectTimeContainer.isShown() == false){
				setSelectTimeVisible(true);
			}
			selectTimeView.selectStartTime();
		}else if(v == endTimeLayout){
			if(selectTimeView == null || selectTimeContainer.isShown() == false){
				setSelectTimeVisible(true);
			}
			selectTimeView.selectEndTime();
		}else if(v == noticeLayout ){
			// Passes the current lead as ringTime and hides the picker so it is not left open on
			// return.
			Intent intent = new Intent(this,SettingNoticeAdvanceActivity.class);
			intent.putExtra("ringTime", advanceTime);
			startActivityForResult(intent,1000);
			setSelectTimeVisible(false);
		}else if(v == replyLayout ){
			Intent intent = new Intent(this,SettingNoticeRepeatActivity.class);
			intent.putExtra("repeatStr", repeatSetting != null ? repeatSetting.beanToString() : "");
			startActivityForResult(intent,2000);
			setSelectTimeVisible(false);
		}else if(v == alldayLayout ){
			// The row toggle flips both allDay and the checkbox and notifies any existing picker.
			// Turning all-day off resets the times to 10:00 to 11:00, the same as the picker's own
			// switch.
			if(alldayCheckBox.isChecked()){
				allDay = false;
				alldayCheckBox.setChecked(false);
				if(selectTimeView != null){
					selectTimeView.onAllDayChanged();
				}
				if(hasEndTime){
					startHour = 10;
					startMinute = 0;
					endHour = 11;
					endMinute = 0;
					 
					startDateStr = formatDate(startYear,startMonth,startDate,calendarType == 1);
					startTimeStr = CommonUtils.formatTwoDigits(startHour) + ":" + CommonUtils.formatTwoDigits(startMinute);
					startTimeText.setText(startDateStr + " " + startTimeStr);
					
					endDateStr = formatDate(endYear,endMonth,endDate,calendarType == 1);
					endTimeStr = CommonUtils.formatTwoDigits(endHour) + ":" +  CommonUtils.formatTwoDigits(endMinute);
					endTimeText.setText(endDateStr + " " + endTimeStr);
				}else{
					startHour = 10;
					startMinute = 0;
					endHour = 11;
					endMinute = 0;
					 
					startDateStr = formatDate(startYear,startMonth,startDate,calendarType == 1);
					startTimeStr = CommonUtils.formatTwoDigits(startHour) + ":" + CommonUtils.formatTwoDigits(startMinute);
					startTimeText.setText(startDateStr + " " + startTimeStr);
					
					endTimeText.setText("未设置");
				}
			}else{
				allDay = true;
				alldayCheckBox.setChecked(true);
				if(selectTimeView != null){
					selectTimeView.onAllDayChanged();
				}
				if(hasEndTime){
					startDateStr = formatDate(startYear,startMonth,startDate,calendarType == 1);
					startTimeStr = CommonUtils.formatTwoDigits(startHour) + ":" + CommonUtils.formatTwoDigits(startMinute);
					startTimeText.setText(startDateStr);
					
					endDateStr = formatDate(endYear,endMonth,endDate,calendarType == 1);
					endTimeStr = CommonUtils.formatTwoDigits(endHour) + ":" +  CommonUtils.formatTwoDigits(endMinute);
					endTimeText.setText(endDateStr);
				}else{
					startDateStr = formatDate(startYear,startMonth,startDate,calendarType == 1);
					startTimeStr = CommonUtils.formatTwoDigits(startHour) + ":" + CommonUtils.formatTwoDigits(startMinute);
					startTimeText.setText(startDateStr);
					
					endTimeText.setText("未设置");
				}
			}
		}
	}
	/**
	 * Snapshot of the current fields; the all-day flag comes from the checkbox.
	 */
	private void createSelectTimeBean() {
		selectTimeBean = new NewSelectTimeBean(startYear, startMonth, startDate, startHour, startMinute, endYear, endMonth
				, endDate, endHour, endMinute, calendarType, alldayCheckBox.isChecked());
	}
	
	/**
	 * Runs only on save and writes into the same newBean and dataRecord instances each time.
	 */
	private void fillResultBean(){
		/**
		 * calendar 计算提醒时间
		 */
		Calendar calendar = Calendar.getInstance();
		newBean.lineType = 8;
		
		if(alldayCheckBox.isChecked()){
			dataRecord.is_allday = 1;
		}else{
			dataRecord.is_allday = 0;
		}

		newBean.isNormal = calendarType;
		newBean.syear = startYear;
		newBean.smonth = startMonth;
		newBean.sdate = startDate;
		newBean.shour = startHour;
		newBean.sminute = startMinute;
		
		// -1 means no reminder: isRing is 0, advance is 0 and the notify time equals the start.
		if(advanceTime == -1){
			newBean.isRing = 0;
			newBean.advance = 0;
			newBean.nyear = startYear;
			newBean.nmonth = startMonth;
			newBean.ndate = startDate;
			newBean.nhour = startHour;
			newBean.nminute = startMinute;
		}else{
			// advance is stored in seconds. For example, a start of 10:05 with advanceTime 900000
			// gives advance 900 and a notify time of 09:50; Calendar carries into the previous day
			// when the lead crosses midnight.
			newBean.advance = advanceTime/1000 ;
			calendar.set(startYear, startMonth -1, startDate,startHour, startMinute);
			calendar.setTimeInMillis(calendar.getTimeInMillis() - advanceTime);
			newBean.nyear = calendar.get(Calendar.YEAR);
			newBean.nmonth = calendar.get(Calendar.MONTH) + 1;
			newBean.ndate = calendar.get(Calendar.DAY_OF_MONTH);
			newBean.nhour = calendar.get(Calendar.HOUR_OF_DAY) ;
			newBean.nminute = calendar.get(Calendar.MINUTE);
		}
		// end_date is the end instant in epoch milliseconds, computed in the default time zone.
		if(hasEndTime){
			calendar.set(endYear, endMonth -1, endDate,endHour, endMinute);
			dataRecord.end_date = calendar.getTimeInMillis();
		}
		if(repeatSetting == null){
			repeatSetting = new RepeatSettingBean();
		}
		
		// cycleType 4 is saved as cycle 3 with its weekday mask taken from cycleSelect; cycleType
		// 3 builds the mask from the start's weekday below.
		newBean.cycle = repeatSetting.cycleType == 4 ? 3:repeatSetting.cycleType;
		dataRecord.stop_date = repeatSetting.stopTime;
		if(repeatSetting.cycleType == 4){
			newBean.cycleWeek = binaryToInt(repeatSetting.cycleSelect);
		}
		if(repeatSetting.cycleType == 3){
			// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and the mask puts Monday at index 0
			// and Sunday at index 6, with index 0 as the most significant of seven bits. A
			// Wednesday start sets week[2], giving "0010000" and cycleWeek 16; a Sunday start
			// gives "0000001" and 1.
			calendar.set(startYear, startMonth - 1, startDate,startHour, startMinute);
			int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
			int[] week = new int[7];
			switch (weekDay) {
			case 1:
				week[6] = 1;
				break;
			case 2:
				week[0] = 1;
				break;
			case 3:
				week[1] = 1;
				break;
			case 4:
				week[2] = 1;
				break;
			case 5:
				week[3] = 1;
				break;
			case 6:
				week[4] = 1;
				break;
			case 7:
			default:
				week[5] = 1;
				break;
			}
			String weekStr = "";
			for(int i = 0; i < week.length;i ++){
				weekStr += week[i];
			}
			newBean.cycleWeek = binaryToInt(weekStr);
			CommonUtils.log("DDDDDDD" + weekStr + "EEEE" + newBean.cycleWeek + "KKKKK" + weekDay);
		}
		
		// data is regenerated after recordData is attached, so the serialized string includes the
		// all-day, end and stop values.
		newBean.recordData = dataRecord;
		newBean.data = newBean.getRecordDataStr();
	}

}
