/*
 * Shows one LifeEvent as a card with its title, time range, repeat rule and address, and lets the
 * user save it as a local reminder. The constructor checks whether a stored event already carries
 * the item's uuid and uses that to choose between the remind and already-reminded buttons. Tapping
 * remind calls saveEvent, which fills a NoteTableDataBean from the item and inserts it through
 * CalendarDbManager. On a positive id, onClick refreshes notices, shows a confirmation dialog and
 * flips the buttons. The details link opens the item's url in WebViewActivity.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.PlaceItem;
import cn.weather.cool.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RemindCardView extends LinearLayout implements View.OnClickListener {
	private LayoutInflater inflater;
	private View rootView;
	private TextView contentView;
	private TextView timeView;
	private LinearLayout cycleLayout;
	private TextView cycleView;
	private LinearLayout locationLayout;
	private TextView locationView;
	private Button remindButton;
	private Button alreadyRemindButton;
	private TextView detailsView;

	private CalendarDbManager reminderDb;
	private Context context;
	private LifeEvent remindInfo;
	private CalendarPreferences settings;
	/**
	 * Filled in by saveEvent and read afterwards by onClick for the refresh call.
	 */
	private NoteTableDataBean noteBean = new NoteTableDataBean();
	private DataRecordBean dataRecord = new DataRecordBean();
	/**
	 * True once the database has an event for the uuid or a save has succeeded; it blocks a second
	 * insert.
	 */
	private boolean hasRemind = false;
	/**
	 * Stored into the saved event's otherData; the details link uses remindInfo.url instead.
	 */
	private String  url = "";

	public RemindCardView(Context context, LifeEvent item,String url) {
		super(context);
		this.reminderDb = CalendarDbManager.getInstance(context);
		this.context = context;
		remindInfo = item;
		this.url = url;
		// The search key is the item's uuid, which saveEvent writes into otherData, so a saved
		// reminder is found again when the card is next built.
		Cursor cursor = reminderDb.searchEventsByOtherData(remindInfo.uuid);
		if (cursor != null) {
			// moveToFirst is true when at least one row matches.
			hasRemind = cursor.moveToFirst();
			cursor.close();
		}

		settings = CalendarPreferences.getInstance(context);
		inflater = LayoutInflater.from(context);
		rootView = inflater.inflate(R.layout.remind_me, null);
		contentView = (TextView) rootView.findViewById(R.id.tv_content);
		timeView = (TextView) rootView.findViewById(R.id.tv_time);
		cycleLayout = (LinearLayout) rootView.findViewById(R.id.ll_cycle);
		cycleView = (TextView) rootView.findViewById(R.id.tv_cycle);
		locationLayout = (LinearLayout) rootView.findViewById(R.id.ll_location);
		locationView = (TextView) rootView.findViewById(R.id.tv_location);
		remindButton = (Button) rootView.findViewById(R.id.btn_remind);
		alreadyRemindButton = (Button) rootView.findViewById(R.id.btn_already_remind);
		detailsView = (TextView) rootView.findViewById(R.id.tv_details);

		// Text sizes are set before any text; the buttons are shown to match hasRemind.
		adjustTextSize();
		updateButtons();
		remindButton.setOnClickListener(this);
		alreadyRemindButton.setOnClickListener(this);
		// Hidden when the item has no url, though the click listener below is still set.
		if(TextUtils.isEmpty(remindInfo.url))
		{
			detailsView.setVisibility(View.GONE);
		}
		detailsView.setOnClickListener(this);

		contentView.setText(remindInfo.title);
		String start = formatTime(remindInfo.startTime);
		// An endTime of 0 or less shows only the start.
		timeView.setText(remindInfo.endTime > 0 ? start + "~" + formatTime(remindInfo.endTime) : start);
		// The repeat row appears when either cycle or cycleWeek is non-zero.
		if (remindInfo.cycle == 0 && remindInfo.cycleWeek == 0) {
			cycleLayout.setVisibility(View.GONE);
		} else {
			cycleLayout.setVisibility(View.VISIBLE);
			cycleView.setText(CommonUtils.getCycleText(remindInfo.cycle, remindInfo.cycleWeek));
		}
		if (TextUtils.isEmpty(remindInfo.address)) {
			locationLayout.setVisibility(View.GONE);
		} else {
			locationLayout.setVisibility(View.VISIBLE);
			locationView.setText(remindInfo.address);
		}

		this.addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 将日程保存到数据库中，返回插入结果
	 */
	private long saveEvent() {
		// Writes into the reused noteBean and dataRecord fields, so values from an earlier call
		// stay unless they are overwritten here.
		Calendar c = Calendar.getInstance();

		noteBean.lineType = 8;
		noteBean.note = remindInfo.title;
		noteBean.catId = -1;
		noteBean.sub_catid = 8001;
		noteBean.title = "";
		noteBean.isRing = 2;
		noteBean.advance = remindInfo.advance;


		// The uuid stored here is what the constructor searches for; a JSON error leaves that key
		// out.
		JSONObject otherData = new JSONObject();
		try {
			otherData.put("uuid",remindInfo.uuid);
			otherData.put("url",url);
		} catch (JSONException e) {

		}
		noteBean.otherData = otherData.toString();

		// Calendar months are 0-based, hence the +1 in the month fields.
		c.setTimeInMillis(remindInfo.startTime);
		noteBean.syear = c.get(Calendar.YEAR);
		noteBean.smonth = c.get(Calendar.MONTH) + 1;
		noteBean.sdate = c.get(Calendar.DAY_OF_MONTH);
		noteBean.shour = c.get(Calendar.HOUR_OF_DAY);
		noteBean.sminute = c.get(Calendar.MINUTE);

		c.setTimeInMillis(remindInfo.startTime);
		// advance is in seconds; for example, a start of 9:05 with advance 600 gives a notify time
		// of 8:55, moving to the previous day when needed.
		c.setTimeInMillis(c.getTimeInMillis() - noteBean.advance * 1000L);
		noteBean.nyear = c.get(Calendar.YEAR);
		noteBean.nmonth = c.get(Calendar.MONTH) + 1;
		noteBean.ndate = c.get(Calendar.DAY_OF_MONTH);
		noteBean.nhour = c.get(Calendar.HOUR_OF_DAY);
		noteBean.nminute = c.get(Calendar.MINUTE);

		noteBean.cycle = remindInfo.cycle;
		noteBean.cycleWeek = remindInfo.cycleWeek;
		dataRecord.end_date = remindInfo.endTime;
		dataRecord.is_allday = 0;
		dataRecord.medias = null;
		dataRecord.peoples = null;
		PlaceItem place = new PlaceItem();
		place.x = "";
		place.y = "";
		place.name = remindInfo.address;
		place.address = "";
		dataRecord.place = place;

		noteBean.recordData = dataRecord;

		// stop_date is not set in this method, so this step depends on the value dataRecord
		// already holds.
		if (noteBean.recordData.stop_date != 0) {
			noteBean.recordData.last_happen_date = EventReminderUtil.getRepeatTimeMillis(noteBean);
		}
		noteBean.recordData.advances = null;

		// Serialised after advances is cleared, so the stored data string carries no advances.
		noteBean.data = noteBean.getRecordDataStr();
		noteBean.update_time = System.currentTimeMillis();

		// set() leaves the seconds and milliseconds already in c, so time is the start minute with
		// the seconds left over from the notify time.
		c.set(noteBean.syear, noteBean.smonth - 1, noteBean.sdate, noteBean.shour, noteBean.sminute);
		noteBean.time = c.getTimeInMillis();
		noteBean.isSyn = 0;
		noteBean.flag = 5;

		// onClick checks the returned row id; 0 or less counts as failure.
		return reminderDb.insertEvent(noteBean);

	}

	/**
	 * 将毫秒时间转换为yyyy年mm月dd日 hh:mm
	 */
	private String formatTime(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// The month is shifted by 1 from Calendar's 0-based value, and hours and minutes come from
		// CommonUtils.formatTime.
		String result = c.get(Calendar.YEAR) + "年"
				+ (c.get(Calendar.MONTH) + 1) + "月"
				+ c.get(Calendar.DAY_OF_MONTH) + "日 "
				+ CommonUtils.formatTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		return result;
	}

	/**
	 * 根据屏幕宽度来调整text的大小
	 */
	private void adjustTextSize() {
		// For example, a width of 1080 gives (1080-600)/480 = 1, so 15 for the content and 13 for
		// the rest; widths under 600 shrink the text.
		float size = (settings.getDisplayWidth() - 600) / 480;
		contentView.setTextSize(14 + size);
		timeView.setTextSize(12 + size);
		locationView.setTextSize(12 + size);
		detailsView.setTextSize(12 + size);
	}

	private void updateButtons() {
		if (hasRemind) {
			remindButton.setVisibility(View.GONE);
			alreadyRemindButton.setVisibility(View.VISIBLE);
		} else {
			remindButton.setVisibility(View.VISIBLE);
			alreadyRemindButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == remindButton) {
			// Guards against inserting the same item twice.
			if (hasRemind) {
				return;
			}
			long id = saveEvent();
			if (id > 0) {
				// Passes noteBean's id, flag, line type and sub category after the insert.
				RefreshManager.getInstance(context).updateNotice(noteBean.id, noteBean.flag, noteBean.lineType, noteBean.sub_catid);

				ConfirmDialog confirmDialog = new ConfirmDialog(context);
				confirmDialog.setMessage(context.getString(R.string.add_remind_success));
				confirmDialog.setPositiveButton(context.getString(R.string.iknow), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				confirmDialog.show();

				// Switches the card to the already-reminded state without another database query.
				hasRemind = true;
				updateButtons();

				EventLogger.logEvent(context, "Add_Detail_Event_Remind");
			} else {
				CommonUtils.showToast(context, "未保存成功，请重试");
			}
		} else if (v == alreadyRemindButton) {
			CommonUtils.showToast(context, getResources().getString(R.string.already_remind));
		}else if(v == detailsView)
		{
			// Uses the item's url, not the url passed to the constructor.
			Intent intent = new Intent(context, WebViewActivity.class);
			intent.putExtra("webTitle", remindInfo.title) ;
			intent.putExtra("webUrl",remindInfo.url);
			context.startActivity(intent);
		}
	}
}
