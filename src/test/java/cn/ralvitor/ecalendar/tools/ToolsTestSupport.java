package cn.ralvitor.ecalendar.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.wheel.DateTimeWheelDialog;
import cn.ralvitor.ecalendar.tools.wheel.WheelView;
import cn.weather.cool.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for the tools tests: waiting on the app's worker threads, reading views, the date wheel. */
public class ToolsTestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The SD card the app keeps its databases on is mounted (Robolectric starts with it removed). */
    public static void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Robolectric's default network has no type name (a device's says "MOBILE" or "WIFI"), and
     * HttpManager.isWifi compares it, as the sync after saving a record does.
     */
    public static void nameActiveNetwork() {
        NetworkInfo active = ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        ReflectionHelpers.setField(active, "mTypeName", "MOBILE");
    }

    /** Runs the main looper (with its clock moving) until cond holds; worker threads get real time. */
    public static void settle(Callable<Boolean> cond) throws Exception {
        long end = new Date().getTime() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.call()) {
                return;
            }
            if (new Date().getTime() > end) {
                fail("condition not reached");
            }
            Thread.sleep(20);
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The activity the given one started last, checked to be of the class. */
    public static Intent started(Activity from, Class<?> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", i != null);
        assertTrue(i.getComponent().getClassName(), cls.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    /** Turns the wheels of the date dialog on screen to y-m-d (in its current calendar) and presses OK. */
    public static void pickDate(int y, int m, int d) {
        DateTimeWheelDialog dialog = (DateTimeWheelDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((WheelView) dialog.findViewById(R.id.wv_wheel_year)).setCurrentItem(y - CommonUtils.minYear);
        ((WheelView) dialog.findViewById(R.id.wv_wheel_month)).setCurrentItem(m - 1);
        ((WheelView) dialog.findViewById(R.id.wv_wheel_day)).setCurrentItem(d - 1);
        dialog.findViewById(R.id.btn_wheel_ok).performClick();
    }
}
