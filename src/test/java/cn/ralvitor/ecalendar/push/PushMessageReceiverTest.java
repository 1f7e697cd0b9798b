/*
 * Sends a push broadcast with a JSON payload to PushMessageReceiver and checks the notification it
 * posts. The title and text come from the payload, the notification has a channel, and its content
 * intent carries the task id. A second delivery of the same message id must post nothing.
 */
package cn.ralvitor.ecalendar.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.weather.cool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;

import static cn.ralvitor.ecalendar.service.ReminderTestSupport.app;
import static cn.ralvitor.ecalendar.service.ReminderTestSupport.syncClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageReceiverTest {
    /**
     * A and B become the notification's title and content. The nested object's e holds the same
     * message id that deliver sends.
     */
    private static final String PAYLOAD = "{\"A\":\"今日提醒\",\"B\":\"记得喝水\",\"C\":{\"e\":\"msg-1\",\"d\":0,\"a\":1,\"f\":1}}";

    private void deliver() {
        Intent intent = new Intent("com.igexin.sdk.action.YOUR_APP_ID");
        // Targets this package so the app's own receiver receives the broadcast.
        intent.setPackage(app().getPackageName());
        intent.putExtra("action", PushMessageReceiver.GET_MSG_DATA);
        intent.putExtra("payload", PAYLOAD.getBytes(StandardCharsets.UTF_8));
        intent.putExtra("taskid", "task-1");
        intent.putExtra("messageid", "msg-1");
        app().sendBroadcast(intent);
        // Runs the main looper so the receiver has finished before any assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pushMessageIsShownOnce() {
        syncClock();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        deliver();
        Notification n = shadowOf(nm).getNotification(-90400);
        assertNotNull(n);
        assertNotNull(n.getChannelId());
        // Inflates the RemoteViews into a real view so the text set on them can be read.
        View views = n.contentView.apply(app(), new FrameLayout(app()));
        assertEquals("今日提醒", ((TextView) views.findViewById(R.id.tv_alarm_title)).getText().toString());
        assertEquals("记得喝水", ((TextView) views.findViewById(R.id.tv_alarm_content)).getText().toString());
        assertEquals("task-1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(PushInitializer.taskIdKey));

        // The same message again is recognised and not shown a second time.
        nm.cancel(-90400);
        deliver();
        // The cancel above means a null here can only come from the second delivery posting
        // nothing.
        assertNull(shadowOf(nm).getNotification(-90400));
    }
}
