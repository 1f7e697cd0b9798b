/*
 * Follows a record's reminder from save to dismissal. saveRecord inserts a record and calls
 * updateNotice, and the test waits for one exact alarm that carries the ShowNotice action and the
 * record id. Firing it must start NoticeRemindActivity, which is then built from that intent and
 * checked for its notification and for the RingService start. Snooze must move the same alarm ten
 * minutes on and stop the sound, and dismissing from the notification's own intent must cancel it.
 * A second test checks that the screen closes when its record is gone.
 */
package cn.ralvitor.ecalendar.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.weather.cool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.Calendar;

import static cn.ralvitor.ecalendar.service.ReminderTestSupport.P;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.alarms;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.app;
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
public class ReminderNoticeTest {
    /**
     * Action of the alarm broadcast that shows a reminder; scheduled(SHOW, "id", id) filters the
     * alarm list by it.
     */
    private static final String SHOW = P + "ACTION_SUISENT_ECALENDAR_ShowNotice";

    @Before
    public void setUp() {
        // Calendar reads the real clock and the app reads the fake one, so they are aligned before
        // each test.
        syncClock();
        offline();
    }

    /** A record with a reminder at `at`, saved the way the record editor saves it. */
    private int saveRecord(Calendar at) {
        NoteTableDataBean e = new NoteTableDataBean();
        // These type values are passed again to updateNotice below and must match.
        e.lineType = 8;
        e.sub_catid = 8001;
        e.note = "项目评审";
        e.isRing = 1;
        e.isNormal = 1;
        // Start and next-occurrence fields both get the reminder minute; Calendar.MONTH is
        // zero-based, so March (2) is stored as 3.
        e.syear = e.nyear = at.get(Calendar.YEAR);
        e.smonth = e.nmonth = at.get(Calendar.MONTH) + 1;
        e.sdate = e.ndate = at.get(Calendar.DATE);
        e.shour = e.nhour = at.get(Calendar.HOUR_OF_DAY);
        e.sminute = e.nminute = at.get(Calendar.MINUTE);
        e.data = "{}";
        e.otherData = "";
        e.time = at.getTimeInMillis();
        int id = (int) CalendarDbManager.getInstance(app()).insertEvent(e);
        // Tells the reminder code about the new record as the editor does after saving; without it
        // no alarm is set.
        RefreshManager.getInstance(app()).updateNotice(id, 5, 8, 8001);
        return id;
    }

    @Test
    public void reminderSetsExactAlarmAndFiringPostsItsNotification() throws Exception {
        Calendar at = Calendar.getInstance();
        // Two minutes ahead with seconds and milliseconds cleared, so the expected trigger falls
        // on a whole minute.
        at.add(Calendar.MINUTE, 2);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // Two minutes before midnight the reminder would fall on tomorrow, which is not scheduled today.
        org.junit.Assume.assumeTrue(at.get(Calendar.DATE) == Calendar.getInstance().get(Calendar.DATE));
        int id = saveRecord(at);

        // AddOneNotice makes NoticesReceiver set an exact alarm at the reminder's minute.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        // Waits until exactly one alarm for this id exists; a duplicate would fail the size check.
        settle(() -> scheduled(SHOW, "id", id).size() == 1);
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled(SHOW, "id", id).get(0);
        // The trigger may be up to a second after the minute: a reminder at 10:02:00.000 set for
        // 10:02:00.500 gives late 500 and passes, while one for 10:01:59.900 gives -100 and fails.
        long late = alarm.triggerAtTime - at.getTimeInMillis();
        assertTrue(late >= 0 && late < 1000);

        // Firing opens the reminder screen, which posts the notification and starts the sound.
        alarms().fireAlarm(alarm);
        // A one-element array lets the lambda keep the intent it found.
        final Intent[] remind = new Intent[1];
        // With false, nextStarted takes started activities off the queue and skips those of other
        // classes.
        settle(() -> (remind[0] = nextStarted(NoticeRemindActivity.class, false)) != null);
        // The extra key is spelled as the code under test reads it.
        assertEquals(id, remind[0].getIntExtra("festvial_id", -1));
        ActivityController<NoticeRemindActivity> screen = Robolectric.buildActivity(NoticeRemindActivity.class, remind[0]).setup();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is derived from the record id, so the same lookup finds the same
        // notification later.
        int notifyId = SnoozeNotifier.getNotifyId(app(), id);
        Notification posted = shadowOf(nm).getNotification(notifyId);
        assertNotNull(posted);
        assertEquals("项目评审", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(posted.getChannelId());
        // The latest RingService start must be flagged as a reminder through isNotice.
        Intent sound = nextStarted(RingService.class, true);
        assertTrue(sound.getBooleanExtra("isNotice", false));
        // The intent inside the notification's content PendingIntent, used later to reopen the
        // screen.
        Intent reopen = shadowOf(posted.contentIntent).getSavedIntent();

        // The screen asks for the next reminder; this one, fired early here, is set again.
        settle(() -> scheduled(SHOW, "id", id).size() == 1);

        // Snooze: the same alarm moves to ten minutes on.
        Calendar tenMinutes = Calendar.getInstance();
        // Now with seconds cleared plus ten minutes, taken before the click: at 10:02:37 this
        // gives 10:12:00.000, and the new trigger must fall in the second after it.
        tenMinutes.set(Calendar.SECOND, 0);
        tenMinutes.set(Calendar.MILLISECOND, 0);
        tenMinutes.add(Calendar.MINUTE, 10);
        screen.get().findViewById(R.id.ll_snooze).performClick();
        assertTrue(screen.get().isFinishing());
        // Still one alarm for this id, so snoozing replaced the alarm rather than adding a second
        // one.
        assertEquals(1, scheduled(SHOW, "id", id).size());
        long snoozeLate = scheduled(SHOW, "id", id).get(0).triggerAtTime - tenMinutes.getTimeInMillis();
        assertTrue(snoozeLate >= 0 && snoozeLate < 1000);
        // stopped takes stopped-service intents off the queue until it meets RingService.
        assertTrue(stopped(RingService.class));

        // Dismiss from the reopened screen removes the notification.
        assertNotNull(shadowOf(nm).getNotification(notifyId));
        // Reopened with the notification's own intent, as tapping it would.
        ActivityController<NoticeRemindActivity> again = Robolectric.buildActivity(NoticeRemindActivity.class, reopen).setup();
        again.get().findViewById(R.id.ll_ikonw).performClick();
        assertTrue(again.get().isFinishing());
        // Dismissing must cancel the notification that snooze left in place.
        assertNull(shadowOf(nm).getNotification(notifyId));
    }

    @Test
    public void reminderOfADeletedRecordClosesItsScreen() {
        // The record is deleted right away, so the screen is opened for an id with no row.
        int id = saveRecord(Calendar.getInstance());
        CalendarDbManager.getInstance(app()).deleteEventById(id);
        // The extras are spelled as the code under test reads them.
        Intent reopen = new Intent(app(), NoticeRemindActivity.class).putExtra("festvial_id", id)
                .putExtra("isFromNotifycation", true);
        // create() alone is enough: the screen must already be finishing after onCreate.
        assertTrue(Robolectric.buildActivity(NoticeRemindActivity.class, reopen).create().get().isFinishing());
    }
}
