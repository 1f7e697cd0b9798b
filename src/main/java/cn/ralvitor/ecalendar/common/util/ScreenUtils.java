/*
 * Reads display measurements: the default display's width in pixels, and the status bar height
 * from the platform's internal dimension resource. Zero is returned whenever either value cannot
 * be obtained.
 */
package cn.ralvitor.ecalendar.common.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.umeng.commonsdk.statistics.common.MLog;

import java.lang.reflect.Field;

public class ScreenUtils {

    /**
     * 获取屏幕宽度
     *
     * @param context Context
     * @return int
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(outMetrics);
        }

        // If no window manager is returned, the untouched DisplayMetrics still has widthPixels 0.
        return outMetrics.widthPixels;
    }

    /**
     * 反射获取状态栏高度
     *
     * @param context Context
     * @return 状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        if (context == null) {
            return 0;
        }

        int statusBarHeight;

        //获取status_bar_height资源的ID
        try {
            //根据资源ID获取响应的尺寸值
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object dimens = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The reflected field holds a resource id, which comes back boxed, so it is read
            // through toString and parsed back to int before the dimension is converted to pixels.
            int resId = Integer.parseInt(field.get(dimens).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            // Any failure, from a missing class or field to an unknown resource id, yields 0.
            statusBarHeight = 0;
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                MLog.d(e2.getMessage());
            }
        }
        return statusBarHeight;
    }
}
