/*
 * Wraps version-dependent platform calls: choosing the overlay window type, hiding the soft
 * keyboard, scheduling exact alarms across Android releases and opening the unknown-sources
 * settings screen. The methods are independent of one another. hideKeyboard and setExactAlarm
 * print and swallow platform exceptions instead of passing them on.
 */
package cn.ralvitor.ecalendar.common.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;


public class SystemUtils {

    /**
     * The window type of a dialog shown over other apps, from a service or the application
     * context: Android 8 and later refuse TYPE_SYSTEM_ALERT and take TYPE_APPLICATION_OVERLAY.
     */
    public static int overlayWindowType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    /**
     * 隐藏软键盘，软键盘收回
     *
     * @param activity Activity
     */
    public static void hideKeyboard(Activity activity) {

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hiding needs a focused view's window token; skipping when nothing has focus or the
        // activity is finishing avoids passing a null token.
        if (imm.isActive() && !activity.isFinishing() && activity.getCurrentFocus() != null) {

            try {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 隐藏软键盘, 弹出键盘的情况下 使用
     *
     * @param activity Activity
     * @param editText EditText
     */
    public static void hideKeyboardForView(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Unlike hideKeyboard, this uses the given EditText's token directly and neither checks
        // for a finishing activity nor catches exceptions.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 闹钟api兼容(target >= 23 && 使用定时时一定精准, 必须采用此方法调用)
     */
    public static void setExactAlarm(AlarmManager am, int type, long triggerAtMillis, PendingIntent pendingIntent) {
        try {
            // From Android 6, setExactAndAllowWhileIdle keeps the alarm exact and lets it fire
            // while the device is in Doze idle mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(type, triggerAtMillis, pendingIntent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        // On Android 4.4 through 5.x, setExact is used, with plain set as the
                        // fallback if it throws.
                        am.setExact(type, triggerAtMillis, pendingIntent);
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        am.set(type, triggerAtMillis, pendingIntent);
                    }
                } else {
                    // Before Android 4.4, set itself delivers at the exact time.
                    am.set(type, triggerAtMillis, pendingIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers must check for Android 8 or later, because the settings action does not exist before
     * then.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void openUnknownSourcesSettings(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        // The activity is started from the application context, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.getApplicationContext().startActivity(intent);
    }
}
