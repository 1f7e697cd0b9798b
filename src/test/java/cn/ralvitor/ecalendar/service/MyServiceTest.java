/*
 * Starts MyService and checks that it runs in the foreground on the CHANNEL_MIN channel. It then
 * drives its heartbeat: 200 ms of main-looper time must bring the time-changed broadcast, after
 * which NotificationService and NotificationServiceWeekly must both be started. Last, a system
 * ACTION_TIME_TICK must make the app send the weather widgets' check broadcast. The clock is
 * synced and the network is off before the service starts.
 */
package cn.ralvitor.ecalendar.service;

import android.content.Intent;

import cn.ralvitor.ecalendar.push.NotificationChannelHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static cn.ralvitor.ecalendar.service.ReminderTestSupport.P;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.app;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.nextStarted;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.settle;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.offline;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.syncClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    /**
     * Scans every broadcast the app has sent so far and returns true on the first whose action
     * matches. The list is read, not consumed, so a broadcast sent earlier in the test also
     * counts.
     */
    private boolean sent(String action) {
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void heartbeatAnnouncesTheDayAndRefreshesTheBars() throws Exception {
        syncClock();
        offline();
        // startCommand(0, 1) passes flags 0 and start id 1; the foreground notification must
        // already be posted by this point.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        assertEquals(NotificationChannelHelper.CHANNEL_MIN, shadowOf(service.get()).getLastForegroundNotification().getChannelId());

        // The first tick after the start sends the time-changed broadcast ...
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The broadcast is looked for only after the looper has advanced, since the tick is posted
        // with a delay on the main looper.
        assertTrue(sent(P + "ACTION_SUISENT_ECALENDAR_TimeChanged"));
        // ... on which NoticesReceiver refreshes the weather and the weekly bars.
        settle(() -> nextStarted(NotificationService.class, true) != null);
        settle(() -> nextStarted(NotificationServiceWeekly.class, true) != null);

        // The minute tick drives the weather widgets' clocks.
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Idling runs the receiver for the tick on the main looper before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(sent(P + "CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK"));
    }
}
