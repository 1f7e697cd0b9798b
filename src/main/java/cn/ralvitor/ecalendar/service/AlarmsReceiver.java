/*
 * Keeps a system alarm for each reminder in step with the alarm data. READNEXTALARM, SNOOZE,
 * DBCHANGED and CLOSE reload the alarms on a shared single-thread executor and schedule an exact
 * wake-up broadcast for each alarm. CLOSE first cancels one alarm, and ALARMSNOOZE_CANCEL cancels
 * one and then asks for a READNEXTALARM reload. scheduleAlarm and cancelAlarm build the same
 * action and request code, so a cancel matches the pending intent a schedule made. Other actions
 * are ignored.
 */
package cn.ralvitor.ecalendar.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.ralvitor.log.Logger;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.util.SystemUtils;
import cn.ralvitor.ecalendar.manager.AlarmDataManager;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmTableDataBean;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlarmsReceiver extends BroadcastReceiver {
	/**
	 * Filled from the singleton on the first broadcast this instance receives.
	 */
	public AlarmDataManager alarmData;
	/**
	 * Static because each broadcast gets a new receiver instance. False while a DBCHANGED or CLOSE
	 * reload runs; broadcasts arriving meanwhile queue another reload behind it.
	 */
	private static boolean isIdle = true;
	/**
	 * Static and single-threaded, so reloads from all receiver instances run one after another and
	 * off the calling thread; it is created on first use.
	 */
	private static ExecutorService executor;

	/**
	 * Finds the scheduled PendingIntent by action and request code, since extras play no part in
	 * PendingIntent matching. When isNeedDelOtherData is true, the database update runs first, on
	 * the calling thread.
	 */
	public static void cancelAlarm(Context context, int alarmId, boolean isNeedDelOtherData) {
		if(isNeedDelOtherData){
			CalendarDbManager.getInstance(context).updateOtherDataForSave(alarmId);
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = BroadcastUtils.createBroadcastIntent(context,
				"cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_GETNEEDREMINDID");
		PendingIntent sender = PendingIntent.getBroadcast(context, CommonUtils.getRequestCode(context, alarmId, 1), intent, 0);
		am.cancel(sender);
	}

	private void scheduleAlarm(final Context context, AlarmTableDataBean alarmBean, boolean isDelay) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = BroadcastUtils.createBroadcastIntent(context,
				"cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_GETNEEDREMINDID");
		intent.putExtra("alarmId", alarmBean.id);
		// NoticesReceiver passes this on to AlarmRemindFgmActivity as the time the alarm rings for.
		intent.putExtra("remindTimeMills", alarmBean.nextRemindTimeMills);

		// The bean's snoozing state and the isDelay argument set two different extras, isDelay and
		// isSnooze.
		if (alarmBean.snoozing) {
			intent.putExtra("isDelay", true);
		}
		if (isDelay) {
			intent.putExtra("isSnooze", true);
		}
		// FLAG_CANCEL_CURRENT drops any earlier pending intent with this request code, so the
		// alarm fires with the extras just set and replaces any earlier time.
		PendingIntent pi = PendingIntent.getBroadcast(context, CommonUtils.getRequestCode(context, alarmBean.id, 1), intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// RTC_WAKEUP reads nextRemindTimeMills as wall-clock time and wakes the device.
		SystemUtils.setExactAlarm(am, AlarmManager.RTC_WAKEUP, alarmBean.nextRemindTimeMills, pi);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (alarmData == null) {
			alarmData = AlarmDataManager.getInstance(context);
		}
		String action = intent.getAction();
		Logger.debug("action " + action);
		// These two actions reload without touching isIdle.
		if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_READNEXTALARM".equals(action)
				|| "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_SNOOZE".equals(action)) {
			if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_READNEXTALARM".equals(action)) {
				Logger.debug("\u2606alarm\u2606ACTION_SUISENT_READNEXTALARM(\u8BFB\u53D6\u4E0B\u4E00\u4E2A\u95F9\u949F)---start");
			} else {
				Logger.debug("\u2606alarm\u2606ACTION_SUISENT_SNOOZE(\u5C0F\u7761)---start");
			}
			if (executor == null) {
				executor = Executors.newSingleThreadExecutor();
			}
			// Every alarm returned by getAlarms is rescheduled; an empty list schedules nothing.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					alarmData.loadAlarms(false);
					ArrayList<AlarmTableDataBean> alarmDBArray = alarmData.getAlarms();
					if (alarmDBArray.size() != 0) {
						for (AlarmTableDataBean alarm : alarmDBArray) {
							Logger.debug("\u2606alarm\u2606--\u5F00\u542F\u4E0B\u4E00\u4E2A\u95F9\u949F:(id:" + alarm.id + ",\u6807\u9898\uFF1A"
									+ alarm.title + ")___\u5176\u4ED6\u4FE1\u606F:\u95F4\u9694" + alarm.jiangeDays + "\u5929\uFF0C\u63D0\u9192\u65F6\u95F4\uFF1A"
									+ alarm.nextYear + "\u5E74" + alarm.nextMonth + "\u6708" + alarm.nextDate + "\u65E5("
									+ alarm.nextHour + ":" + alarm.nextMinute + ")");

							Logger.debug("\u5F00\u542F\u4E0B\u4E00\u4E2A\u95F9\u949F" + alarm.catId + ":" + alarm.title + "---\u95F4\u9694"
									+ alarm.jiangeDays + "\u5929-------\u65F6\u95F4\uFF1A" + alarm.nextYear + "\u5E74" + alarm.nextMonth
									+ "\u6708" + alarm.nextDate + "\u65E5" + alarm.nextHour + ":"
									+ alarm.nextMinute);

							scheduleAlarm(context, alarm, false);
						}
					}
				}
			});
		} else if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_DBCHANGED".equals(action)
				|| "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_CLOSE".equals(action)) {
			{
				if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_DBCHANGED".equals(action)) {
					CommonUtils.log("ACTION_SUISENT_DBCHANGED");
				}
				// Cleared here and set again only at the end of the queued task.
				isIdle = false;
				if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_CLOSE".equals(action)) {
					// Missing extras default to alarm 0 and to also updating the other saved data;
					// this cancel finishes before the reload is queued.
					cancelAlarm(context, intent.getIntExtra("alarmId", 0), intent.getBooleanExtra("isNeedDelOtherData", true));
				}
				if (executor == null) {
					executor = Executors.newSingleThreadExecutor();
				}
				executor.execute(new Runnable() {
					@Override
					public void run() {
						alarmData.loadAlarms(false);
						ArrayList<AlarmTableDataBean> alarmDBArray = alarmData.getAlarms();
						if (alarmDBArray.size() != 0) {
							for (AlarmTableDataBean alarm : alarmDBArray) {
								CommonUtils.log("\u2606alarm\u2606--\u5F00\u542F\u4E0B\u4E00\u4E2A\u95F9\u949F:(id-" + alarm.id + ")" + alarm.catId
										+ ":" + alarm.title + "---\u5176\u4ED6\u4FE1\u606F:--\u95F4\u9694" + alarm.jiangeDays
										+ "\u5929-----\u63D0\u9192\u65F6\u95F4\uFF1A" + alarm.nextYear + "-" + alarm.nextMonth
										+ "-" + alarm.nextDate + "(" + alarm.nextHour + ":"
										+ alarm.nextMinute + ")");
								CommonUtils.log("\u63A5\u6536\u5230\u95F9\u949F\u5E7F\u64AD");
								scheduleAlarm(context, alarm, false);
							}
						}
						isIdle = true;
					}
				});
			}

		} else if ("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMSNOOZE_CANCEL".equals(action)) {
			// Defaults to -1 when the broadcast carries no id.
			int alarmId = intent.getIntExtra("alarmId", -1);
			cancelAlarm(context, alarmId, true);
			// The follow-up READNEXTALARM, handled above, reschedules whatever alarms remain.
			BroadcastUtils.sendBroadcastAction(context,
					"cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ECALENDAR_READNEXTALARM");
			return;
		} else {
			return;
		}
	}
}
