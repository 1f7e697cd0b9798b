/*
 * Shows one reminder or holiday notice in detail, with a live countdown to its next occurrence.
 * onCreate reads the notice from the event database when dataId is positive and from
 * HolidayManager otherwise, then initViews binds the widgets. onResume calls updateViews, which
 * works out the next occurrence through updateDateInfo and calculateNextOccurrence and starts the
 * handler's one-second tick that drives updateCountdown. The More menu offers share, delete, pin
 * and card-unbind actions, and the remind switch writes the ring state to preferences or the
 * database. Changes reach the caller through sendResult and RefreshManager, and card checks run on
 * a background thread that reports back through the handler.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.EcalendarNoticeLightBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableBirthday;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.common.MenuPopup;
import cn.ralvitor.ecalendar.common.ScreenShot;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.DefaultBgManager;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.manager.AlarmDataManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.sync.SynService;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.tools.alarm.AlarmSettingActivity;
import cn.ralvitor.ecalendar.tools.life.LifeDetailsActivity;
import cn.ralvitor.ecalendar.tools.life.LifeUrlTextView;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.tools.task.CustomLinearLayout;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmTableDataBean;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own OnClickListener, so onClick finds which view was pressed by comparing
 * view references.
 */
public class NoticeDetailActivity extends EFragmentActivity implements OnClickListener {

	private Button backButton;
	private Button editButton;
	private Button moreButton;
	private Button remindSwitch;
	private TextView timeText;
	private TextView messageText;
	private LifeUrlTextView detailsText;
	CalendarPreferences prefManager;
	CustomLinearLayout contactsLayout;
	DefaultBgManager adManager;
	private ETNetworkImageView detailImage;
	private ShareDialog shareDialog;
	private ConfirmDialog deleteDialog;
	CnNongLiManager lunarManager;
	private MenuPopup menuPopup;
	private PopupWindow popupWindow;

	/**
	 * Menu labels read once in initViews; menuItemListener finds the chosen action by comparing
	 * item text against these exact strings.
	 */
	String deleteLabel;
	String shareLabel;
	String topLabel;
	String cancelTopLabel;
	String unbindLabel;
	/**
	 * Starts as the intent extra and is replaced by the stored sub_catid after a database load.
	 */
	private int subCatId;
	/**
	 * Positive values are event row ids; other values go to HolidayManager, and -100 to -106 keep
	 * their remind state in preferences.
	 */
	private int dataId;
	private boolean topToggled;

	private EcalendarNoticeLightBean notice;

	/**
	 * Year asked for by the caller; values below 1900, including the -1 default, fall back to the
	 * current year when the holiday is built.
	 */
	private int intentYear;
	private int intentMonth;
	private int intentDate;

	private TextView isNoticeText;
	private LinearLayout messageLayout;
	private TextView leftContentText;
	private TextView leftTitleText;
	private TextView rightContentText;
	private TextView rightTitleText;
	private TextView prefixText;
	/**
	 * Filled by loadContacts from the peoples array in notice data and cleared at the start of
	 * each load.
	 */
	private ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
	private JSONArray peoples;
	private JSONArray cachedArray = null;
	/**
	 * Rebuilt on each More click and read by menuItemListener to map a position to an action.
	 */
	private String[] menuItems;
	/**
	 * Set only for sub_catid 1003, from its birthday data; the message click reads its phone.
	 */
	private ContactItem contact = null;

	private String dataText = "";
	/**
	 * Caller's list position; it is put in the result only when the notice is deleted.
	 */
	private int position = -1;

	/**
	 * Moment of the next occurrence, set by updateDateInfo and read on every tick by
	 * updateCountdown.
	 */
	private Calendar targetCalendar = Calendar.getInstance();

	/**
	 * Initial remind state from the intent, replaced by the stored isRing after a database load;
	 * initViews picks the switch drawable from it.
	 */
	private int ringState = 0;

	private FrameLayout adContainer;

	private CalendarSettings calendarPrefs;

	private SyncSettings userAccount;

	/**
	 * Handed to DefaultBgManager when the detail image is clicked or reported as shown.
	 */
	private PeacockManager peacockManager;

	/**
	 * Selects the ad event table in loadNoticeFromCursor and is copied into notice.isAdC7.
	 */
	private boolean fromAdC7 = false;
	private ViewGroup rootLayout;
	private FrameLayout llContentNoChange;

	/**
	 * Parts of the current countdown gap, rewritten on every updateCountdown call.
	 */
	private int countDays;
	private int countHours;
	private int countMinutes;
	private int countSeconds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_noticedetail);
		Intent intent = getIntent();
		// Defaults are -1 for the category and -10 for the id; -10 is not positive, so it takes
		// the HolidayManager path.
		subCatId = intent.getIntExtra("sub_catid", -1);
		dataId = intent.getIntExtra("dataId", -10);

		intentYear = intent.getIntExtra("year", -1);
		intentMonth = intent.getIntExtra("month", -1);
		intentDate = intent.getIntExtra("date", -1);

		fromAdC7 = getIntent().getBooleanExtra("isAdC7", false);
		lunarManager = new CnNongLiManager();
		ringState = intent.getIntExtra("isRing", 0);
		position = intent.getIntExtra("position", -1);
		notice = new EcalendarNoticeLightBean();
		notice.getInitTime(0, 6);
		calendarPrefs = CalendarSettings.getInstance(NoticeDetailActivity.this);
		notice.sub_catid = subCatId;
		prefManager = CalendarPreferences.getInstance(NoticeDetailActivity.this);
		userAccount = SyncSettings.getInstance(NoticeDetailActivity.this);
		CommonUtils.logInfo("uid:"+userAccount.getSyncId());
		if (dataId > 0) {
			loadNoticeFromCursor();
		}else{
			//抓取节日
			Calendar calendar = Calendar.getInstance();
			int thisYear = calendar.get(Calendar.YEAR);
			// A missing or pre-1900 year falls back to the current year for the holiday bean.
			if(intentYear<1900){
				notice = HolidayManager.createNoticeBean(getApplicationContext(), dataId, thisYear);
			}else{
				notice = HolidayManager.createNoticeBean(getApplicationContext(), dataId, intentYear);
			}
		}
		// The card check needs both a sync id and notice data. app_emailkey is read from that data
		// and stored before the request thread starts. If the data is not valid JSON, the check is
		// skipped and hasCard stays false.
		if (!TextUtils.isEmpty(userAccount.getSyncId()) && !TextUtils.isEmpty(notice.data)) {
			try {
				appEmailKey = new JSONObject(notice.data).optString("app_emailkey", "");
				requestCardStatus(checkType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		peacockManager = PeacockManager.getInstance(this.getApplicationContext(), AppConstants.exitPageDir);
		initViews();
		// While the page scrolls, the tick message is removed and the countdown freezes; one tick
		// is sent again when scrolling stops.
		setScrollStateListener(new ScrollStateListener() {

			@Override
			public void onScrollStateChanged(boolean isScrolling) {
				if (isScrolling) {
					handler.removeMessages(0);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		});
	}

	/**
	 * Becomes true only after a check returns stats "1" and false only after a successful unbind;
	 * onClick adds the unbind item for sub_catid 5002 only while it is true.
	 */
	private boolean hasCard = false;

	/**
	 * Passed to requestCardStatus to choose between the check endpoint and the unbind endpoint.
	 */
	private final int checkType = 0;

	private final int unbindType = 1;

	/**
	 * Posts uid and app_email_key with the common params on a new thread. A check sets hasCard
	 * when data.stats is "1" and sends no message. An unbind reports success only for status
	 * "1000" and failWhat otherwise, through the handler so the toasts run on the main thread. A
	 * result that fails to parse as JSON is only printed, so no toast follows.
	 */
	private void requestCardStatus(final int type) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Hashtable<String, String> params = new Hashtable<String, String>();
				String uid = SyncSettings.getInstance(NoticeDetailActivity.this).getSyncId();
				params.put("uid", uid);
				params.put("app_email_key", appEmailKey);
				HttpManager.addCommonParams(ApplicationManager.appContext, params);
				String result = HttpManager.getInstance().postParams((type == checkType) ? ApiUrls.checkBindUrl
						: ApiUrls.delBindUrl, params);
				CommonUtils.logInfo("uid:+" + uid + "  ----51 信用卡" + (type == checkType ? "检测" : "解绑") + " result:"
						+ result);
				try {
					if (type == checkType) {
						JSONObject response = new JSONObject(result);
						JSONObject data = response.optJSONObject("data");
						if (null == data) {
							return;
						}
						String status = data.optString("stats");
						if (!TextUtils.isEmpty(status) && "1".equals(status)) {
							hasCard = true;
						}
					} else {
						JSONObject response = new JSONObject(result);
						String status = response.optString("status");
						if (!TextUtils.isEmpty(status) && "1000".equals(status)) {
							handler.sendEmptyMessage(successWhat);

							return;
						}

						handler.sendEmptyMessage(failWhat);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Fills notice's next-date fields and jiangeDays from EventReminderUtil.calcNextOccurrence,
	 * whose result holds the gap in days and then the next year, month and day. Notices with
	 * isNormal 1 count from the given solar date, others from the lunar one; hour and minute
	 * always come from the start time.
	 */
	private void calculateNextOccurrence(int year, int month, int day, int nongLiYear, int nongLiMonth, int nongLiDate,
			boolean isLeapMonth) {
		int[] countTime;
		if (notice.isNormal == 1) {
			if (notice.sub_catid == 5001) {
				//单独处理闹钟跳过法定节假日的情况。
				AlarmTableDataBean alarmTableData = new AlarmTableDataBean();
				alarmTableData.convert2DataBean(notice.data);
				if (alarmTableData.dataAlarmBean != null && alarmTableData.dataAlarmBean.skip_holiday == 1) {
					Calendar calendar = Calendar.getInstance();
					long now = calendar.getTimeInMillis();
					// Calendar months are zero-based, hence smonth - 1.
					calendar.set(notice.syear, notice.smonth - 1, notice.sdate, notice.shour, notice.sminute);
					String workday;
					if (now >= calendar.getTimeInMillis())
						workday = AlarmDataManager.getInstance(NoticeDetailActivity.this).getNextWorkdayDate(year,
								month, day, notice.shour, notice.sminute);
					else
						workday = AlarmDataManager.getInstance(NoticeDetailActivity.this).getNextWorkdayDate(
								notice.syear, notice.smonth, notice.sdate, notice.shour, notice.sminute);
					// The workday string is turned into millis and back into a Date. getYear
					// counts from 1900 and getMonth from 0, so both are shifted before the call.
					long alarmMills = AlarmDataManager.calcAlarmTime(1, workday,
							notice.shour + ":" + notice.sminute, false);
					Date tempTime = new Date(alarmMills);
					countTime = EventReminderUtil.calcNextOccurrence(true, year, month, day, false, tempTime.getYear()
							+ 1900, tempTime.getMonth() + 1, tempTime.getDate(), notice.cycle, notice.cycleWeek);
				} else
					countTime = EventReminderUtil.calcNextOccurrence(true, year, month, day, false, notice.syear,
							notice.smonth, notice.sdate, notice.cycle, notice.cycleWeek);
			} else
				countTime = EventReminderUtil.calcNextOccurrence(true, year, month, day, false, notice.syear,
						notice.smonth, notice.sdate, notice.cycle, notice.cycleWeek);
			notice.jiangeDays = countTime[0];
			notice.nextYear = countTime[1];
			notice.nextMonth = countTime[2];
			notice.nextDate = countTime[3];
			notice.nextHour = notice.shour;
			notice.nextMinute = notice.sminute;
		} else {
			countTime = EventReminderUtil.calcNextOccurrence(false, nongLiYear, nongLiMonth, nongLiDate, isLeapMonth,
					notice.syear, notice.smonth, notice.sdate, notice.cycle, notice.cycleWeek);
			notice.jiangeDays = countTime[0];
			notice.nextYear = countTime[1];
			notice.nextMonth = countTime[2];
			notice.nextDate = countTime[3];
			notice.nextHour = notice.shour;
			notice.nextMinute = notice.sminute;
			// A lunar result with year 0 takes the current lunar year passed in by the caller.
			if (notice.nextYear == 0)
				// 阴历
				notice.nextYear = nongLiYear;
		}

	}

	private void showContactPopup(View anchor, final ContactItem contact) {
		View popView = LayoutInflater.from(this).inflate(R.layout.preview_contact_popup, null);
		// The popup is a fixed 300 by 110 pixels and is dropped below the pressed view.
		popupWindow = new PopupWindow(findViewById(R.id.layout_message_time), 300, 110);
		popupWindow.setContentView(popView);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		Button callBtn = (Button) popView.findViewById(R.id.button_popup_phoneCall);
		callBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = contact.phone;
				// A leading +86 is dropped before dialing, so +86123 becomes 123; the SMS button
				// uses the number unchanged.
				if (phone.startsWith("+86")) {
					phone = phone.substring(3);
				}
				Uri uri = Uri.parse("tel:" + phone);
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				NoticeDetailActivity.this.startActivity(intent);
				popupWindow.dismiss();
			}
		});
		Button messageBtn = (Button) popView.findViewById(R.id.button_popup_phoneSms);
		messageBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("smsto:" + contact.phone);
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				// The SMS body is the share title followed directly by the date text from
				// buildShareContent.
				String[] shareText = buildShareContent();
				String msg = shareText[0] + shareText[1];
				intent.putExtra("sms_body", msg);
				NoticeDetailActivity.this.startActivity(intent);
				popupWindow.dismiss();
			}
		});
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(anchor);
	}

	/**
	 * Returns alarmId and isDelete to the caller. Unless modify is true, RefreshManager is told
	 * with code 7 for a delete and 6 otherwise, the same numbers used as flags in showDeleteDialog
	 * and the remind switch. onActivityResult passes modify true and so skips that call.
	 */
	private void sendResult(boolean isDeleted, boolean modify) {
		Intent result = new Intent();
		result.putExtra("alarmId", notice.id);
		result.putExtra("isDelete", isDeleted);
		setResult(Activity.RESULT_OK, result);
		if (isDeleted) {
			result.putExtra("position", position);
		}
		if (!modify) {
			RefreshManager.getInstance(this).updateNotice(notice.id,
					isDeleted ? 7 : 6, notice.lineType, notice.sub_catid);
		}
	}

	/**
	 * Appends one fixed character to the text and returns it as the only entry of a list, which is
	 * used for the detail link.
	 */
	private ArrayList<CharSequence> buildHighlightText(String s) {
		ArrayList<CharSequence> list = new ArrayList<CharSequence>();
		SpannableString text = new SpannableString(s + "\ue9cb");
		list.add(text);
		return list;
	}

	/**
	 * Text pieces of the countdown display, recomputed on each updateCountdown call.
	 */
	String countdownPrefix = "";

	String firstValue = "00";
	String secondValue = "00";
	String firstUnit = "";
	String secondUnit = "";

	private String andHaveText;
	private String alreadyPassText;
	private String hourUnit;
	private String minUnit;
	private String secUnit;
	private String dayUnit;

	/**
	 * Looks up every widget and label string once. Later view code assumes these fields are set,
	 * so this must run before updateViews, which onCreate ensures by calling it before onResume.
	 */
	private void initViews() {
		rootLayout = (ViewGroup) findViewById(R.id.layout_root);
		llContentNoChange = (FrameLayout) findViewById(R.id.ll_content_nochange);
		//底部(只有透明状态栏模式)
		if (shouldTranslucentStatusBar()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.rl_content_nochange_bottom);
				FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				bottomParams.setMargins(0, CommonUtils.dipToPx(ApplicationManager.appContext, 340.0F)
						- CommonUtils.getStatusBarHeight(ApplicationManager.appContext), 0, 0);
				bottomLayout.setLayoutParams(bottomParams);
			}
		}
		applyStatusBarPadding(llContentNoChange);

		applyBackground(rootLayout);

		deleteLabel = getString(R.string.btn_delete);
		shareLabel = getString(R.string.btn_share);
		cancelTopLabel = getString(R.string.festival_zhiding_cancle);
		topLabel = getString(R.string.festival_zhiding);
		dayUnit = getResources().getString(R.string.day);
		hourUnit = getResources().getString(R.string.hour);
		minUnit = getResources().getString(R.string.min);
		secUnit = getResources().getString(R.string.sec);
		alreadyPassText = getResources().getString(R.string.alreadypass);
		andHaveText = getResources().getString(R.string.andhave);
		unbindLabel = getString(R.string.unbind_card);
		messageText = (TextView) findViewById(R.id.tv_message);
		detailsText = (LifeUrlTextView) findViewById(R.id.tv_details);
		messageLayout = (LinearLayout) findViewById(R.id.ll_message);
		messageLayout.setOnClickListener(this);
		timeText = (TextView) findViewById(R.id.tv_time);
		isNoticeText = (TextView) findViewById(R.id.tv_detail_isnotice);

		// Both countdown number views use the font bundled in assets as etouch_cg.ttf.
		Typeface typeface = Typeface.createFromAsset(getAssets(), "etouch_cg.ttf");

		leftContentText = (TextView) findViewById(R.id.tv_leftContent);
		leftContentText.setTypeface(typeface);
		leftTitleText = (TextView) findViewById(R.id.tv_leftTitle);
		rightContentText = (TextView) findViewById(R.id.tv_rightContent);
		rightContentText.setTypeface(typeface);
		rightTitleText = (TextView) findViewById(R.id.tv_rightTitle);
		prefixText = (TextView) findViewById(R.id.tv_haiyou);
		
		detailImage = (ETNetworkImageView) findViewById(R.id.iv_detail_image);
		detailImage.setOnClickListener(this);

		backButton = (Button) findViewById(R.id.btn_back);
		editButton = (Button) findViewById(R.id.btn_edit);
		moreButton = (Button) findViewById(R.id.btn_more);
		backButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);

		contactsLayout = (CustomLinearLayout) findViewById(R.id.customLinearLayout_contacts);
		remindSwitch = (Button) findViewById(R.id.cb_noticeswitch);
		// Only the first drawing comes from ringState; updateViews redraws the switch from
		// notice.isRing.
		if (ringState == 0) {
			remindSwitch.setBackgroundResource(R.drawable.btn_ic_remind_off);
		} else {
			remindSwitch.setBackgroundResource(R.drawable.btn_ic_remind_on);
		}
		remindSwitch.setOnClickListener(this);
		adContainer = (FrameLayout) findViewById(R.id.frameLayout_ad);
	}

	/**
	 * Last values drawn by updateCountdown; the views are rewritten only when either value
	 * differs.
	 */
	private String lastFirstValue = "";
	private String lastSecondValue = "";

	/**
	 * Refreshes the title, switch, background image and the visibility of edit and detail, then
	 * calls updateDateInfo, which also writes the final title text with any age suffix.
	 */
	private void updateViews() {

		if (notice.title != null && !"".equals(notice.title)) {
			messageText.setText(notice.title);
		} else {
			messageText.setText(CommonUtils.getCategoryName(NoticeDetailActivity.this, subCatId));
		}
		if (notice.isRing == 0) {
			remindSwitch.setBackgroundResource(R.drawable.btn_ic_remind_off);
		} else {
			remindSwitch.setBackgroundResource(R.drawable.btn_ic_remind_on);
		}
		if (adManager == null) {
			adManager = DefaultBgManager.getInstance(NoticeDetailActivity.this);
		}

		adManager.loadBgInto(detailImage, 2);
		// Categories 1003 to 1005 and 5001 keep the edit button, matching the edit targets in
		// onClick. Every other category hides it and shows the detail link when notice data
		// exists.
		switch (subCatId) {
		case 1003:
		case 1004:
		case 1005:
			break;
		case 5001:
			break;
		default:
			if (subCatId != 1003 && subCatId != 1004 && subCatId != 1005)
				editButton.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(notice.data)) {
				detailsText.setVisibility(View.VISIBLE);
				detailsText.setText(buildHighlightText("查看详情"));
				detailsText.setTextColor(android.graphics.Color.rgb(92, 184, 230));
			}
			break;
		}
		updateDateInfo();
		// Notices loaded with the ad flag hide edit whatever their category.
		if (notice.isAdC7)
			editButton.setVisibility(View.GONE);
	}

	/**
	 * Works out the next occurrence from today's solar and lunar dates, sets targetCalendar,
	 * starts the tick, and writes the date and title texts.
	 */
	private void updateDateInfo() {
		int year, month, day;
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		// calGongliToNongli returns the lunar year, month and day in slots 0 to 2 and the
		// leap-month flag in slot 6.
		long[] nongliValues = lunarManager.calGongliToNongli(year, month, day);
		int nongLiYear = (int) nongliValues[0];
		int nongLiMonth = (int) nongliValues[1];
		int nongLiDate = (int) nongliValues[2];
		int isLeapMonth = (int) nongliValues[6];
		calculateNextOccurrence(year, month, day, nongLiYear, nongLiMonth, nongLiDate, isLeapMonth == 1);
		// A repeating event (cycle other than 0 or 6) may fall today with its hour and minute
		// already reached. In that case the occurrence is computed again from
		// tomorrow's date.
		if ((notice.cycle != 0) && (notice.cycle != 6) && (notice.jiangeDays == 0)
				&& ((notice.shour < hour) || ((notice.shour == hour) && (notice.sminute <= minute)))) {
			// Example: a repeating 08:00 notice viewed at 09:30 gets jiangeDays 0, so it is
			// recomputed from tomorrow and the countdown targets tomorrow at 08:00.
			int[] tomorrow = CommonUtils.getNextDayDate();
			long[] tomorrowLunar = lunarManager.calGongliToNongli(tomorrow[0], tomorrow[1], tomorrow[2]);
			isLeapMonth = (int) tomorrowLunar[6];
			calculateNextOccurrence(tomorrow[0], tomorrow[1], tomorrow[2], (int) tomorrowLunar[0],
					(int) tomorrowLunar[1], (int) tomorrowLunar[2], isLeapMonth == 1);

		}

		// Lunar next dates are converted back to solar ones so the countdown compares real times;
		// seconds are set to zero.
		if (notice.isNormal == 1) {
			targetCalendar.set(notice.nextYear, notice.nextMonth - 1, notice.nextDate, notice.nextHour,
					notice.nextMinute, 0);
		} else {
			long[] gregorian = lunarManager.nongliToGongli(notice.nextYear, notice.nextMonth, notice.nextDate, false);
			targetCalendar.set((int) gregorian[0], (int) gregorian[1] - 1, (int) gregorian[2], notice.nextHour,
					notice.nextMinute, 0);
		}
		// Sends the first tick at once; each tick then queues the next one a second later.
		handler.sendEmptyMessage(0);
		StringBuilder sb = new StringBuilder();
		if (notice.isNormal == 1) {
			sb.append(notice.nextYear + getString(R.string.str_year));
			sb.append(notice.nextMonth + getString(R.string.str_month));
			sb.append(notice.nextDate + getString(R.string.str_day));
			sb.append(" " + notice.getWeek(notice.nextYear, notice.nextMonth, notice.nextDate));
		} else {
			sb.append(notice.nextYear + getString(R.string.str_year));
			// lunarMonth and lunarDate are zero-based arrays, indexed by month and day minus one.
			sb.append(CnNongLiManager.lunarMonth[notice.nextMonth - 1]);
			sb.append(CnNongLiManager.lunarDate[notice.nextDate - 1]);
		}
		sb.append(" ");
		sb.append(CommonUtils.formatTime(notice.shour, notice.sminute));
		// For 5017 and 5018 this text is left as it is; buildShareContent writes their daily times
		// into timeText instead.
		if (subCatId != 5017 && subCatId != 5018)
			timeText.setText(sb.toString());
		sb.setLength(0);

		if (notice.title != null && !"".equals(notice.title)) {
			sb.append(notice.title);
		} else {
			sb.append(CommonUtils.getCategoryName(NoticeDetailActivity.this, subCatId));
		}
		// For 1003 with a known start year, the age passed to getAgeText is nextYear minus syear,
		// so a gap of 30 passes 30. The zodiac index always uses the solar month and day, so a
		// lunar start is converted first.
		if (subCatId == 1003 && notice.syear > 0) {
			sb.append(CommonUtils.getAgeText(notice.nextYear - notice.syear, notice.sub_catid));
			String[] astrolabes = getResources().getStringArray(R.array.astro_name);
			if (notice.isNormal == 1) {
				sb.append("  (" + CommonUtils.formatDate(notice.syear, notice.smonth, notice.sdate, 1));
				sb.append(")  " + astrolabes[CommonUtils.getAstroIndex(notice.smonth, notice.sdate)]);
			} else {
				long[] gregorian = lunarManager.nongliToGongli(notice.syear, notice.smonth, notice.sdate, false);
				sb.append("  " + CommonUtils.formatDate((int) gregorian[0], (int) gregorian[1], (int) gregorian[2], 1));
				sb.append("  " + astrolabes[CommonUtils.getAstroIndex((int) gregorian[1], (int) gregorian[2])]);
			}
		} else if (subCatId == 1004 && notice.syear > 0) {
			// For 1004, an age is added only when cycle is 1.
			if (notice.cycle == 1) {
				String age = CommonUtils.getAgeText(notice.nextYear - notice.syear, notice.sub_catid);
				sb.append(age);
			}
		}
		messageText.setText(sb.toString());
	}

	/**
	 * Reads one row by dataId from the ad table or the regular event table into notice, by fixed
	 * column position, so the query's column order must match the reads here. If no row is found,
	 * notice is left unchanged. The cursor is closed either way.
	 */
	private void loadNoticeFromCursor() {
		CalendarDbManager dbManager = CalendarDbManager.getInstance(getApplicationContext());
		Cursor cursor;
		if (fromAdC7)
			cursor = dbManager.queryAdEventById(dataId);
		else
			cursor = dbManager.queryEventById(dataId);
		if (cursor != null && cursor.moveToFirst()) {
			notice.id = cursor.getInt(0);
			notice.sid = cursor.getString(1);
			notice.flag = cursor.getInt(2);
			notice.isSyn = cursor.getInt(3);
			notice.tx = cursor.getLong(4);
			notice.lineType = cursor.getInt(5);
			notice.title = cursor.getString(6);
			notice.note = cursor.getString(7);
			notice.catId = cursor.getInt(8);
			notice.isRing = cursor.getInt(9);
			notice.ring = cursor.getString(10);
			notice.isNormal = cursor.getInt(11);
			notice.syear = cursor.getInt(12);
			notice.smonth = cursor.getInt(13);
			notice.sdate = cursor.getInt(14);
			notice.shour = cursor.getInt(15);
			notice.sminute = cursor.getInt(16);

			notice.nyear = cursor.getInt(17);
			notice.nmonth = cursor.getInt(18);
			notice.ndate = cursor.getInt(19);
			notice.nhour = cursor.getInt(20);
			notice.nminute = cursor.getInt(21);

			notice.advance = cursor.getLong(22);

			notice.cycle = cursor.getInt(23);

			notice.cycleWeek = cursor.getInt(24);
			notice.data = cursor.getString(25);
			notice.otherData = cursor.getString(26);
			notice.time = cursor.getLong(27);
			notice.sub_catid = cursor.getInt(28);
			notice.isAdC7 = fromAdC7;

			// Lunar months have at most 30 days, so larger stored days are capped at 30.
			if (notice.isNormal == 0 && notice.sdate > 30) {
				notice.sdate = 30;
			}
			// Category 1003 keeps birthday data rather than a contacts list, so contacts are
			// loaded only for other categories.
			if (!notice.data.equals("") && notice.sub_catid != 1003) {
				loadContacts(notice.data);
			}
			boolean notifyOn = calendarPrefs.isNotifyOn();
			boolean weatherNotifyOn = calendarPrefs.isWeatherNotify();

			// A disabled global switch forces isRing to 0 for display. The notify switch covers
			// 998 and 999, and the weather switch covers categories above 1000 except 5001. The
			// remind switch in onClick checks the same condition.
			if ((!notifyOn && ((notice.sub_catid == 998) || (notice.sub_catid == 999)))
					|| ((!weatherNotifyOn) && (notice.sub_catid > 1000 && notice.sub_catid != 5001))) {
				notice.isRing = 0;
			}

			// The stored category and ring state replace the values taken from the intent.
			subCatId = notice.sub_catid;
			ringState = notice.isRing;
			CommonUtils.log("bean.syer----->" + notice.syear);
			if (notice.sub_catid == 1003) {
				EcalendarTableBirthday birthday = new EcalendarTableBirthday();
				birthday.stirngToBirthdayBean(notice.data);
				if (contact == null) {
					contact = new ContactItem();
				}
				contact.name = birthday.name;
				contact.phone = birthday.phone;
			}
		}
		if (cursor != null)
			cursor.close();
	}

	/**
	 * Returns the share title in slot 0 and the date text in slot 1. The title falls back to the
	 * category name and gets the same age text that updateDateInfo builds.
	 */
	private String[] buildShareContent() {
		StringBuilder sb = new StringBuilder();
		String ageText = "";
		if (notice.sub_catid == 1003 && notice.syear > 0) {
			ageText = CommonUtils.getAgeText(notice.nextYear - notice.syear, notice.sub_catid);
			String[] astrolabes = this.getResources().getStringArray(R.array.astro_name);
			if (notice.isNormal == 1) {
				ageText += "  (" + CommonUtils.formatDate(notice.syear, notice.smonth, notice.sdate, 1);
				ageText += ")  " + astrolabes[CommonUtils.getAstroIndex(notice.smonth, notice.sdate)];
			} else {
				long[] gregorian = lunarManager.nongliToGongli(notice.syear, notice.smonth, notice.sdate, false);
				ageText += "  " + CommonUtils.formatDate((int) gregorian[0], (int) gregorian[1], (int) gregorian[2], 1);
				ageText += "  " + astrolabes[CommonUtils.getAstroIndex((int) gregorian[1], (int) gregorian[2])];
			}
		} else if (notice.sub_catid == 1004 && notice.syear > 0) {
			if (notice.cycle == 1) {
				ageText = CommonUtils.getAgeText(notice.nextYear - notice.syear, notice.sub_catid);
			}
		}
		String title = !TextUtils.isEmpty(notice.title) ? notice.title : CommonUtils.getCategoryName(
				NoticeDetailActivity.this, notice.sub_catid);
		title = title + " " + ageText;
		String[] shareText = new String[2];
		// Titles longer than 20 characters keep their first 19, so a 25-character title becomes 19
		// characters, while one of exactly 20 is kept whole.
		if (title.length() > 20) {
			shareText[0] = title.substring(0, 19);
		} else
			shareText[0] = title;
		if (subCatId != 5017 && subCatId != 5018) {
			if (notice.isNormal == 1) {
				sb.append(notice.nextYear + getString(R.string.str_year));
				sb.append(notice.nextMonth + getString(R.string.str_month));
				sb.append(notice.nextDate + getString(R.string.str_day));
				sb.append(" " + notice.getWeek(notice.nextYear, notice.nextMonth, notice.nextDate));
			} else {
				sb.append(notice.nextYear + getString(R.string.str_year));
				sb.append(CnNongLiManager.lunarMonth[notice.nextMonth - 1]);
				sb.append(CnNongLiManager.lunarDate[notice.nextDate - 1]);
			}
			sb.append(" ");
			sb.append(CommonUtils.formatTime(notice.shour, notice.sminute));
		} else {
			// For 5017 and 5018, notice data holds a comma list of minutes after midnight under
			// times. For example, "480,1230" gives hour 8 minute 0 and hour 20 minute 30. timeText
			// gets the list without its trailing comma, while slot 1 keeps the comma.
			try {
				JSONObject object = new JSONObject(notice.data);
				String timeStr = object.getString("times");
				String[] splits = timeStr.split(",");
				sb.append(getString(R.string.every_day));
				sb.append(" ");
				for (String time : splits) {
					int timeInt = Integer.parseInt(time);
					int hour = timeInt / 60;
					int min = timeInt % 60;
					sb.append(CommonUtils.formatTime(hour, min));
					sb.append(",");
				}
				timeText.setText(sb.substring(0, sb.length() - 1));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		shareText[1] = sb.toString();
		return shareText;
	}

	/**
	 * Opens the share dialog with tempDir shot.jpg as its image path, then after 100 ms saves a
	 * screenshot, passing the handler and code 2.
	 */
	private void shareNotice() {
		shareDialog = new ShareDialog(this);
		String[] shareText = buildShareContent();
		shareDialog.setShareInfo(shareText[0], shareText[1], AppConstants.tempDir + "shot.jpg", "");
		shareDialog.setContent(notice.sid);
		shareDialog.show();
		handler.postDelayed(new Runnable() {
			public void run() {
				ScreenShot.saveScreenshot(NoticeDetailActivity.this, handler,2);
			}
		}, 100);
	}

	/**
	 * The dialog is built once and reused; only its message is set again for the category.
	 * Confirming deletes a never-synced row (empty sid) outright, marks a synced one with flag 7
	 * and isSyn 0, reports the delete and closes the page.
	 */
	private void showDeleteDialog() {
		if (deleteDialog == null) {
			deleteDialog = new ConfirmDialog(this);
			deleteDialog.setTitle(R.string.notice);
			deleteDialog.setPositiveButton(R.string.btn_ok, new OnClickListener() {
				public void onClick(View v) {

					CalendarDbManager dbManager = CalendarDbManager.getInstance(NoticeDetailActivity.this);
					if (TextUtils.isEmpty(notice.sid))
						dbManager.deleteEventById(notice.id);
					else
						dbManager.updateEventFlagAndSync(notice.id, 7, 0);// 只有同步过的日程才同步删除
					sendResult(true, false);
					finish();
				}
			});
			deleteDialog.setNegativeButton(R.string.btn_cancel, null);
		}
		if (subCatId != 5001)
			deleteDialog.setMessage(R.string.festival_delete);
		else
			deleteDialog.setMessage(R.string.alarm_delete);
		if (!deleteDialog.isShowing() && isAlive) {
			deleteDialog.show();
		}
	}

	private void toggleSetTop() {
		topToggled = !topToggled;
		// The pinned notice id lives in CalendarSettings getPinnedNoticeId/setPinnedNoticeId. Only
		// one id is kept: 0 clears it, and pinning another notice replaces the previous one.
		if (notice.id == CalendarSettings.getInstance(this).getPinnedNoticeId()) {
			CalendarSettings.getInstance(this).setPinnedNoticeId(0);
			CommonUtils.showToast(this, R.string.settop_cancel);
		} else {
			CalendarSettings.getInstance(this).setPinnedNoticeId(notice.id);
			CommonUtils.showToast(this, R.string.settop_success);
		}
		// After the pin is written, sync is notified and both the page and the caller are
		// refreshed.
		SynService.notifyDataChanged(this);
		updateViews();
		sendResult(false, false);
	}

	/**
	 * Rebuilds contacts from the peoples array of the JSON text. Each entry needs both name and
	 * phone. A missing key or bad JSON stops the load, and any entries already added are kept.
	 */
	public void loadContacts(String text) {
		try {
			contacts.clear();
			JSONObject object = new JSONObject(text);
			if (object.has("peoples"))
				peoples = object.getJSONArray("peoples");
			else
				peoples = null;
			if (peoples != null && peoples.length() > 0) {
				for (int i = 0; i < peoples.length(); i++) {
					JSONObject person = peoples.getJSONObject(i);
					ContactItem contactsItem = new ContactItem();
					contactsItem.name = person.getString("name");
					contactsItem.phone = person.getString("phone");
					contacts.add(contactsItem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Name and phone default to empty strings, so the message click can compare the phone with ""
	 * before any data is read.
	 */
	private class ContactItem {
		public String name = "";
		public String phone = "";
	}

	/**
	 * Handler codes for the unbind result, handled in handleMessage.
	 */
	private final int successWhat = 100;

	private final int failWhat = 101;

	/**
	 * Read from notice data in onCreate before the check thread starts, and reused by any later
	 * unbind request.
	 */
	private String appEmailKey = "";

	/**
	 * Finds the chosen item by its label text, so the order built in onClick does not matter;
	 * positions past the end of the array are ignored.
	 */
	AdapterView.OnItemClickListener menuItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			if (position >= menuItems.length)
				return;
			if (menuItems[position].equals(shareLabel)) {
				shareNotice();
			} else if (menuItems[position].equals(deleteLabel)) {
				showDeleteDialog();
			} else if (menuItems[position].equals(cancelTopLabel) || menuItems[position].equals(topLabel)) {
				toggleSetTop();
			} else if (menuItems[position].equals(unbindLabel)) {
				requestCardStatus(unbindType);
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == detailImage) {
			DefaultBgManager.getInstance(this).reportClick(peacockManager, 2);
		} else if (v == backButton) {
			finish();
		} else if (v == moreButton) {
			// The pin item reads as cancel when this notice is the one currently pinned.
			String title = topLabel;
			if (notice.id == CalendarSettings.getInstance(this).getPinnedNoticeId())
				title = cancelTopLabel;
			// Menu items by category: 998 gets share only; 999 gets share and pin; 5001 gets share
			// and delete; 5002 with a card adds unbind; all others get share, delete and pin.
			if (notice.sub_catid == 998) {
				menuItems = new String[] { shareLabel };
			} else if (notice.sub_catid == 999) {
				menuItems = new String[] { shareLabel, title };
			} else if (notice.sub_catid == 5001)
				menuItems = new String[] { shareLabel, deleteLabel };
			else if (notice.sub_catid == 5002 && hasCard) {
				menuItems = new String[] { shareLabel, deleteLabel, title, unbindLabel };
			} else
				menuItems = new String[] { shareLabel, deleteLabel, title };
			menuPopup = new MenuPopup(this, menuItems, menuItemListener);
			menuPopup.show(moreButton);
		} else if (v == editButton) {
			Intent intent = null;
			// Edit opens AddFestivalActivity for 1003 to 1005 and AlarmSettingActivity for 5001,
			// with request code 1, which onActivityResult handles; other categories do nothing.
			switch (subCatId) {
			case 1003:
			case 1004:
			case 1005:
				intent = new Intent(NoticeDetailActivity.this, AddFestivalActivity.class);
				intent.putExtra("catid", notice.id);
				intent.putExtra("sub_catid", notice.sub_catid);
				break;
			case 5001:
				intent = new Intent(this, AlarmSettingActivity.class);
				intent.putExtra("alarmId", notice.id);
				break;
			default:
				return;
			}
			startActivityForResult(intent, 1);
		} else if (v == messageLayout) {
			// For 1003, a tap offers call or SMS when a phone is known. Otherwise notice data must
			// be JSON whose t selects a web page or a post and whose u holds the URL or post id.
			// Any other t, or a missing key, does nothing.
			if (notice.sub_catid == 1003) {
				if (!"".equals(contact.phone)) {
					showContactPopup(v, contact);
				}
			} else {
				if (TextUtils.isEmpty(notice.data))
					return;
				try {
					JSONObject json = new JSONObject(notice.data);
					// The page is started from the application context, so FLAG_ACTIVITY_NEW_TASK
					// is needed.
					Context context = NoticeDetailActivity.this.getApplicationContext();
					Intent intent = null;
					if (json.getString("t").equals("webview")) {
						if (TextUtils.isEmpty(json.getString("u")))
							return;
						intent = new Intent(context, WebViewActivity.class);
						intent.putExtra("webUrl", json.getString("u"));
						intent.putExtra("webTitle", "");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					} else if (json.getString("t").equals("post")) {
						intent = new Intent(context, LifeDetailsActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("tid", json.getString("u"));
						intent.putExtra("title", "");
					} else
						return;
					context.startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} else if (v == remindSwitch) {
			boolean notifyOn = calendarPrefs.isNotifyOn();
			boolean weatherNotifyOn = calendarPrefs.isWeatherNotify();
			// With the global switch off, the toggle is refused and only a toast names that switch
			// as off.
			if ((!notifyOn && ((notice.sub_catid == 998) || (notice.sub_catid == 999)))
					|| ((!weatherNotifyOn) && (notice.sub_catid > 1000 && notice.sub_catid != 5001))) {
				CommonUtils.showToast(NoticeDetailActivity.this, getString(notice.sub_catid > 1000
						? R.string.remind_me_festival : R.string.remind_system_festival)
						+ getString(R.string.weather_notification_off));
			} else {
				String nameString = "";
				if (notice.title != null && !"".equals(notice.title)) {
					nameString = notice.title;
				} else {
					nameString = CommonUtils.getCategoryName(this, subCatId);
				}
				if (notice.sub_catid != 5001)
					nameString += ApplicationManager.appContext.getResources().getString(R.string.festival_tixing);
				// Turning the switch on stores isRing 2 and turning it off stores 0; any non-zero
				// value counts as on in this class.
				if (notice.isRing == 0) {
					remindSwitch.setBackgroundResource(R.drawable.btn_ic_remind_on);
					notice.isRing = 2;
					CommonUtils.showToast(
							this,
							ApplicationManager.appContext.getResources().getString(R.string.weather_notification_on)
									+ nameString);

				} else {
					remindSwitch.setBackgroundResource(R.drawable.btn_ic_remind_off);
					notice.isRing = 0;
					CommonUtils.showToast(
							this,
							ApplicationManager.appContext.getResources().getString(R.string.weather_notification_off)
									+ nameString);
				}
				// Ids -100 to -106 are not loaded from the database, so their state is kept as a
				// boolean preference keyed by the id text, such as "-100".
				if (dataId == -100 || dataId == -101
						|| dataId == -102 || dataId == -103
						|| dataId == -104 || dataId == -105
						|| dataId == -106) {
					prefManager.setBooleanPreferenceNow(dataId + "", notice.isRing == 0 ? false : true);
				} else {
					CalendarDbManager dbManager = CalendarDbManager.getInstance(NoticeDetailActivity.this);
					// Ad-table notices keep their flag and isSyn unchanged and return right after
					// reporting.
					if (notice.isAdC7) {
						dbManager.updateAdEventFlags(notice.id, notice.flag, notice.isSyn, notice.isRing);
						sendResult(false, false);
						return;
					}
					if (notice.sub_catid == 999 || notice.sub_catid == 998) {
						notice.flag = 5;
						notice.isSyn = 1;
					} else {
						notice.flag = 6;
						notice.isSyn = 0;
					}
					dbManager.updateEventFlags(notice.id, notice.flag, notice.isSyn, notice.isRing);
				}
				sendResult(false, false);
			}
		}
	}

	/**
	 * 刷新倒计时显示
	 */
	public void updateCountdown() {
		// Compares now with targetCalendar; a target in the past shows the already-passed text
		// together with the absolute gap.
		Calendar calendar = Calendar.getInstance();
		long nowMillSecond = calendar.getTimeInMillis();
		countdownPrefix = andHaveText;

		Calendar target = targetCalendar;
		long targetMillSecond = target.getTimeInMillis();
		long diffMillis = targetMillSecond - nowMillSecond;
		if (diffMillis < 0) {
			diffMillis = -diffMillis; // 差值数值
			countdownPrefix = alreadyPassText;
		}
		// Splits the absolute gap into whole days, hours, minutes and seconds. Example: diffMillis =
		// 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second.
		countDays = (int) (diffMillis / 1000 / 60 / 60 / 24);
		long remainder = diffMillis % (1000 * 60 * 60 * 24);
		countHours = (int) (remainder / (1000 * 60 * 60));
		remainder = remainder % (1000 * 60 * 60);
		countMinutes = (int) (remainder / (1000 * 60));
		remainder = remainder % (1000 * 60);
		countSeconds = (int) (remainder / 1000);

		// Shows the two largest units: days and hours, else hours and minutes, else minutes and
		// seconds. For example, a gap of 3 hours 5 minutes shows the hour count 3 and the minute
		// count 5. Beyond 1000 days the second pair is hidden.
		if (countDays > 0) {
			firstValue = CommonUtils.formatTwoDigits(countDays);
			firstUnit = dayUnit;
			secondValue = CommonUtils.formatTwoDigits(countHours);
			secondUnit = hourUnit;

			if (countDays <= 1000) {
				rightContentText.setVisibility(View.VISIBLE);
				rightTitleText.setVisibility(View.VISIBLE);
			} else {
				rightContentText.setVisibility(View.GONE);
				rightTitleText.setVisibility(View.GONE);
			}
		} else if (countHours > 0) {
			firstValue = CommonUtils.formatTwoDigits(countHours);
			firstUnit = hourUnit;
			secondValue = CommonUtils.formatTwoDigits(countMinutes);
			secondUnit = minUnit;
		} else {
			firstValue = CommonUtils.formatTwoDigits(countMinutes);
			firstUnit = minUnit;
			secondValue = CommonUtils.formatTwoDigits(countSeconds);
			secondUnit = secUnit;
		}
		if (!lastFirstValue.equals(firstValue) || !lastSecondValue.equals(secondValue)) {
			prefixText.setText(countdownPrefix);
			leftContentText.setText(firstValue);
			leftTitleText.setText(firstUnit);
			rightContentText.setText(secondValue);
			rightTitleText.setText(secondUnit);
			lastFirstValue = firstValue;
			lastSecondValue = secondValue;
		}
	}

	/**
	 * Created with the activity, so messages run on the main thread. Code 0 is the countdown tick
	 * and queues itself every second until removed. Code 1 refreshes the views after an edit. The
	 * unbind codes show toasts unless the page is finishing. 538182183 with arg1 0 reports the
	 * background image as shown.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				updateViews();
				break;
			case 0:
				updateCountdown();
				handler.sendEmptyMessageDelayed(0, 1000);
				break;
			case 2: {
				boolean show = (shareDialog != null);
				show &= shareDialog.isShowing();
				break;
			}
			case successWhat:
				if (NoticeDetailActivity.this.isFinishing())
					return;
				CommonUtils.showToast(ApplicationManager.appContext, R.string.unbindcard_success);
				hasCard = false;
				break;
			case failWhat:
				if (NoticeDetailActivity.this.isFinishing())
					return;
				CommonUtils.showToast(ApplicationManager.appContext, R.string.unbindcard_failed);
				break;
			case 538182183:
				if (msg.arg1 == 0) {
					DefaultBgManager.getInstance(NoticeDetailActivity.this).reportShow(peacockManager, 2);
				}
				break;
			}
		}
	};
	
	/**
	 * With RESULT_OK for code 1 (edit) or 100, reloads the row unless dataId is -1 to -4,
	 * refreshes the views through the handler, and reports with modify true so RefreshManager is
	 * not called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
			case 100:
				if (dataId != -1 && dataId != -2
						&& dataId != -3 && dataId != -4)
					loadNoticeFromCursor();
				handler.sendEmptyMessage(1);
				sendResult(false, true);
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateViews();
	}

	@Override
	protected void onPause() {
		// Dismisses any share progress and removes the tick so the countdown stops while paused;
		// onResume starts it again through updateViews.
		super.onPause();
		if (shareDialog != null)
			shareDialog.dismissProgress();
		handler.removeMessages(0);
	}
}
