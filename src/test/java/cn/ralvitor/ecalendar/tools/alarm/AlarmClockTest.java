/*
 * Exercises the alarm clock under Robolectric from the editor to the ringing screen. Saving in
 * AlarmSettingActivity leads to an exact AlarmManager alarm, and firing it opens
 * AlarmRemindFgmActivity, which starts RingService. Snooze reschedules the alarm and posts a
 * notification, and dismissal stops the sound, removes the notification and sets the alarm's own
 * time again. A second test closes the screen right after it snoozes itself, and a third opens an
 * alarm's details from the list's long-press menu. setUp calls syncClock and offline and sets
 * 24-hour time, matching the use of HOUR_OF_DAY as the hour wheel's index.
 */
package cn.ralvitor.ecalendar.tools.alarm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import cn.ralvitor.ecalendar.manager.AlarmDataManager;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataAlarmBean;
import cn.ralvitor.ecalendar.service.AlarmRemindFgmActivity;
import cn.ralvitor.ecalendar.service.RingService;
import cn.ralvitor.ecalendar.service.SnoozeNotifier;
import cn.ralvitor.ecalendar.settings.ChoiceDialog;
import cn.ralvitor.ecalendar.tools.notice.NoticeDetailActivity;
import cn.ralvitor.ecalendar.tools.wheel.WheelView;
import cn.weather.cool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.Calendar;
import java.util.List;

import static cn.ralvitor.ecalendar.service.ReminderTestSupport.P;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.alarms;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.app;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.insertAlarmDueNow;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.nextStarted;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.scheduled;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.settle;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.stopped;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.offline;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.syncClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {
    /**
     * The action of the pending intents the tests look for among scheduled alarms.
     */
    private static final String RING = P + "ACTION_SUISENT_ECALENDAR_GETNEEDREMINDID";

    @Before
    public void setUp() {
        syncClock();
        offline();
        Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, "24");
    }

    @Test
    public void alarmTwoMinutesAheadRingsSnoozesAndIsDismissed() throws Exception {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        // Seconds and milliseconds are zeroed so the trigger time matches the minute the wheels
        // can set: at 10:15:42 the target is 10:17:00.000, which the exact equality check below
        // compares against.
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);

        // The editor: time two minutes ahead, no repeat, saved.
        AlarmSettingActivity editor = Robolectric.buildActivity(AlarmSettingActivity.class).setup().get();
        ((WheelView) editor.findViewById(R.id.wv_alarmsetting_hour)).setCurrentItem(at.get(Calendar.HOUR_OF_DAY));
        ((WheelView) editor.findViewById(R.id.wv_alarmsetting_min)).setCurrentItem(at.get(Calendar.MINUTE));
        editor.findViewById(R.id.ll_alarmsetting_repeat).performClick();
        ChoiceDialog repeat = (ChoiceDialog) ShadowDialog.getLatestDialog();
        // The repeat row opens a ChoiceDialog, and position 0 of its list is clicked. The dismiss
        // step later relies on this being a one-shot alarm.
        repeat.listView.performItemClick(null, 0, 0);
        editor.findViewById(R.id.bt_alarmsetting_save).performClick();
        assertTrue(editor.isFinishing());

        // RefreshManager's DBCHANGED reaches AlarmsReceiver, which sets the exact alarm.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        // A one-element array lets the lambda hand the found alarm out; if several match, the last
        // one is kept.
        final ShadowAlarmManager.ScheduledAlarm[] set = new ShadowAlarmManager.ScheduledAlarm[1];
        settle(() -> {
            for (ShadowAlarmManager.ScheduledAlarm a : scheduled(RING)) {
                if (a.triggerAtTime == at.getTimeInMillis()) {
                    set[0] = a;
                }
            }
            return set[0] != null;
        });
        ShadowAlarmManager.ScheduledAlarm alarm = set[0];
        // The alarm's id is read from the intent saved in its PendingIntent; -1 if the extra is
        // missing.
        int alarmId = shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarmId", -1);

        // Firing it opens the ringing screen, which starts RingService.
        alarms().fireAlarm(alarm);
        final Intent[] remind = new Intent[1];
        settle(() -> (remind[0] = nextStarted(AlarmRemindFgmActivity.class, false)) != null);
        // The ringing screen was started for the same alarm.
        assertEquals(alarmId, remind[0].getIntExtra("alarmId", -1));
        // Robolectric only records started activities, so the screen is built by hand from the
        // recorded intent.
        ActivityController<AlarmRemindFgmActivity> ringing = Robolectric.buildActivity(AlarmRemindFgmActivity.class, remind[0]).setup();
        Intent ring = nextStarted(RingService.class, true);
        assertNotNull(ring);
        assertEquals(2, ring.getIntExtra("ringState", 0));

        // Snooze: the alarm is set again at the snooze time and the snooze notification is shown.
        ringing.get().findViewById(R.id.ll_snooze).performClick();
        ShadowLooper.idleMainLooper();
        // The row is read back from the database to get its snooze state and next remind time.
        AlarmTableDataBean snoozed = AlarmDataManager.getAlarm(app(), alarmId);
        assertTrue(snoozed.snoozing);
        // Exactly one scheduled alarm for this id, at the snooze time, so the original one was
        // replaced rather than added to.
        settle(() -> scheduled(RING, "alarmId", alarmId).size() == 1
                && scheduled(RING, "alarmId", alarmId).get(0).triggerAtTime == snoozed.nextRemindTimeMills);
        long fiveMinutes = 5 * 60 * 1000;
        // The snooze falls between four and six minutes from now. The one-minute slack on each
        // side keeps the check from depending on exactly how the snooze time is computed or how
        // long the test took.
        assertTrue(snoozed.nextRemindTimeMills - System.currentTimeMillis() <= fiveMinutes + 60000);
        assertTrue(snoozed.nextRemindTimeMills - System.currentTimeMillis() > fiveMinutes - 60000);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is derived per alarm by SnoozeNotifier, so this test and the
        // dismissal check look up the same one.
        int notifyId = SnoozeNotifier.getNotifyId(app(), alarmId);
        assertNotNull(shadowOf(nm).getNotification(notifyId));

        // Dismiss: the sound stops, the notification goes, the snooze is dropped.
        ringing.get().findViewById(R.id.ll_ikonw).performClick();
        assertTrue(ringing.get().isFinishing());
        assertTrue(stopped(RingService.class));
        assertNull(shadowOf(nm).getNotification(notifyId));
        // The one-shot alarm fired early here, so its own time (not the snooze) is set again.
        settle(() -> {
            List<ShadowAlarmManager.ScheduledAlarm> list = scheduled(RING, "alarmId", alarmId);
            return list.size() == 1 && list.get(0).triggerAtTime == at.getTimeInMillis();
        });
        // After dismissal the stored snoozeAtTime is the string "0".
        assertEquals("0", AlarmDataManager.getAlarm(app(), alarmId).snoozeAtTime);
    }

    @Test
    public void closingRightAfterTheAutoSnoozeEndsTheAlarm() {
        DataAlarmBean data = new DataAlarmBean();
        data.interval = 300;
        // The alarm is written straight to the database as due now, with interval 300 in its data;
        // no editor or AlarmManager step is involved.
        int id = insertAlarmDueNow(data);
        Intent ring = new Intent(app(), AlarmRemindFgmActivity.class).putExtra("alarmId", id);
        // The ringing screen is opened directly with the alarmId extra.
        AlarmRemindFgmActivity screen = Robolectric.buildActivity(AlarmRemindFgmActivity.class, ring).setup().get();

        // Unanswered, the alarm snoozes itself (the snooze button goes); the user closes it at once.
        View snooze = screen.findViewById(R.id.ll_snooze);
        assertEquals(View.VISIBLE, snooze.getVisibility());
        // Moves the main looper 100 ms at a time until the screen hides the snooze button, the
        // sign that it snoozed itself.
        while (snooze.getVisibility() == View.VISIBLE) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The result is ignored here; the check that counts comes after the close.
        stopped(RingService.class);
        screen.findViewById(R.id.ll_ikonw).performClick();
        assertTrue(stopped(RingService.class));
        // Two seconds of looper time let delayed work after the close run before the notification
        // and snooze state are checked.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(SnoozeNotifier.getNotifyId(app(), id)));
        // Closing right after the automatic snooze drops that snooze too.
        assertEquals("0", AlarmDataManager.getAlarm(app(), id).snoozeAtTime);
    }

    /** The first alarm of the list opens its details from the long-press menu. */
    @Test
    public void firstAlarmOpensItsDetailsFromTheMenu() throws Exception {
        AlarmSettingActivity editor = Robolectric.buildActivity(AlarmSettingActivity.class).setup().get();
        // Saving the editor untouched stores one alarm with the editor's defaults.
        editor.findViewById(R.id.bt_alarmsetting_save).performClick();
        assertTrue(editor.isFinishing());

        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_alarm);
        // The list loads off the main thread and carries header views, so its adapter is a
        // HeaderViewListAdapter and the alarm count comes from the wrapped adapter.
        settle(() -> list.getAdapter() instanceof HeaderViewListAdapter
                && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);
        // Headers come first in ListView positions, so the first alarm sits at
        // getHeaderViewsCount(): with one header, position 1.
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_action_menu_detail).performClick();
        // The detail item of the long-press menu must start NoticeDetailActivity, read from the
        // screen's record of started activities.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(NoticeDetailActivity.class.getName(), opened.getComponent().getClassName());
    }
}
