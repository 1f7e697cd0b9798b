/*
 * Wraps runtime permission requests through RxPermissions, optionally showing a
 * PermissionTipDialog that first explains why the permission is needed. requestPermissions and
 * requestReadCalendar decide whether to show the tip from a per-permission flag in
 * CalendarPreferences plus shouldShowRationale. They then either open the dialog, whose confirm
 * button starts the request, or request straight away. requestDirectly reports one combined
 * boolean through PermissionListener.onResult, while requestEachPermission collects one
 * PermissionInfo per permission and hands the array to onResults when the stream completes.
 */
package cn.ralvitor.ecalendar.common.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.PermissionTipDialog;

import com.tbruyelle.rxpermissions.Permission;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import rx.Subscriber;

public class PermissionHelper {

    /**
     * 使用该方法，在申请敏感权限前，先提示用户申请该权限的用途
     * @param mActivity Activity
     * @param listener 权限请求的回调
     * @param permissions 申请的敏感权限
     */
    public static void requestPermissions(Activity mActivity, PermissionListener listener, String... permissions) {
        // 申请权限时，先判断是否给与过该权限
        Set<String> requestPermissionSet = new HashSet<>(Arrays.asList(permissions));
        CalendarPreferences preferences = CalendarPreferences.getInstance(ApplicationManager.appContext);
        // -1 means no tip is needed; any other value is the PermissionTipDialog type to show.
        int type = -1;

        // The branches are tried in the order camera, audio, location, and only the first
        // requested permission that is not yet granted picks the tip. For example, asking for
        // RECORD_AUDIO and CAMERA with neither granted shows only the camera tip, though both are
        // requested on confirm.
        if (requestPermissionSet.contains(Manifest.permission.CAMERA)
                && !isPermissionGranted(ApplicationManager.appContext, Manifest.permission.CAMERA)) {

            // The preference keyed by the permission string records that the tip has been shown
            // once; after that the tip reappears only when shouldShowRationale reports true.
            if (preferences.getBooleanPreferenceOrFalse(Manifest.permission.CAMERA)) {

                // 假如用户曾经允许给与过该权限，但是再次请求时，判断是否是用户选择了不再提醒
                if (shouldShowRationale(ApplicationManager.appContext, Manifest.permission.CAMERA)) {
                    // 如果不是选择了不再提醒，在请求时提示一次
                    type = PermissionTipDialog.CAMERA;
                }

            } else {

                // The flag is written as soon as the tip is chosen, before the dialog is shown or
                // confirmed, so a first tip that is dismissed still counts as shown.
                preferences.setBooleanPreferenceChecked(Manifest.permission.CAMERA, true);
                type = PermissionTipDialog.CAMERA;
            }

        } else if (requestPermissionSet.contains(Manifest.permission.RECORD_AUDIO)
                && !isPermissionGranted(ApplicationManager.appContext, Manifest.permission.RECORD_AUDIO)) {

            if (preferences.getBooleanPreferenceOrFalse(Manifest.permission.RECORD_AUDIO)) {

                if (shouldShowRationale(ApplicationManager.appContext, Manifest.permission.RECORD_AUDIO)) {
                    type = PermissionTipDialog.AUDIO;
                }

            } else {

                preferences.setBooleanPreferenceChecked(Manifest.permission.RECORD_AUDIO, true);
                type = PermissionTipDialog.AUDIO;

            }

        } else if (requestPermissionSet.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                && !isPermissionGranted(ApplicationManager.appContext, Manifest.permission.ACCESS_FINE_LOCATION)) {

            if (preferences.getBooleanPreferenceOrFalse(Manifest.permission.ACCESS_FINE_LOCATION)) {

                if (shouldShowRationale(ApplicationManager.appContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    type = PermissionTipDialog.LOCATE;
                }

            } else {

                preferences.setBooleanPreferenceChecked(Manifest.permission.ACCESS_FINE_LOCATION, true);
                type = PermissionTipDialog.LOCATE;

            }
        }

        if (type != -1) {

            PermissionTipDialog dialog = new PermissionTipDialog();
            dialog.setPermissionType(type);
            // The request starts only from the confirm button, so this method makes no request
            // while the dialog is unconfirmed or not shown.
            dialog.setOnConfirmListener(v -> requestDirectly(mActivity, listener, permissions));

            // A null or finishing activity skips the dialog; the cast requires the activity to be
            // an EFragmentActivity whenever a tip is shown.
            if (mActivity != null && !mActivity.isFinishing()) {
                dialog.show(((EFragmentActivity)mActivity).getSupportFragmentManager(), PermissionTipDialog.class.getName());
            }

        } else {

            // 无需提示时直接进行请求
            requestDirectly(mActivity, listener, permissions);
        }
    }

    /**
     * 判断app是否获取到某项权限
     * 
     * @param permission 需要判断的权限
     * @return true表示已被授予该权限，false表示未被授予该权限;
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        int check = PermissionChecker.checkSelfPermission(context, permission);

        // Any result other than PERMISSION_GRANTED, including the app-op denial code
        // PermissionChecker can return, counts as not granted.
        return check == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 直接向系统申请敏感权限
     *
     * @param activity Activity
     * @param listener 申请权限的回调
     * @param permissions 请求的权限列表
     */
    public static void requestDirectly(Activity activity,
            PermissionListener listener, String... permissions) {
        // RxPermissions.request emits a single boolean that is true only when every listed
        // permission is granted; a stream error is printed and the listener is not called.
        new RxPermissions(activity).request(permissions)
                .subscribe(grant -> {
                    if (listener != null) {
                        listener.onResult(grant);
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * 判断用户是否给过权限，假如用户给了，再次申请，系统是否要显示提示
     *
     * @param context Context
     * @param permission String
     * @return true为应该显示提示对话框申请，false位系统直接弹出对话框申请
     */
    public static boolean shouldShowRationale(Context context, String permission) {

        // Below Android 6 there are no runtime permissions, so the method falls through to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            PackageManager packageManager = context.getPackageManager();

            Class[] paramTypes = new Class[1];
            paramTypes[0] = String.class;
            String methodName = "shouldShowRequestPermissionRationale";

            try {

                // The method is looked up by name, with one String parameter, on the runtime class
                // of the PackageManager, so it must be public there. Any failure in lookup or
                // invocation, including a missing method, is swallowed and gives false.
                Method method = packageManager.getClass().getMethod(methodName, paramTypes);
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                return (boolean) method.invoke(packageManager, permission);

            } catch (Exception ignored) {
            }
        }

        return false;
    }

    /**
     * calendar permission
     * @param activity EFragmentActivity
     * @param listener PermissionListener
     * @param permissions String...
     */
    public static void requestReadCalendar(Activity activity, PermissionListener listener, String... permissions) {

        // Makes the same decision as requestPermissions but checks only READ_CALENDAR and requests
        // through requestEachPermission, so the listener gets onResults rather than onResult.
        Set<String> requestPermissionSet = new HashSet<>(Arrays.asList(permissions));
        int type = -1;

        if (requestPermissionSet.contains(Manifest.permission.READ_CALENDAR)
                && !isPermissionGranted(ApplicationManager.appContext, Manifest.permission.READ_CALENDAR)) {

            CalendarPreferences preferences = CalendarPreferences.getInstance(ApplicationManager.appContext);
            if (preferences.getBooleanPreferenceOrFalse(Manifest.permission.READ_CALENDAR)) {

                // 假如用户曾经允许给与过该权限，但是再次请求时，判断是否是用户选择了不再提醒
                if (shouldShowRationale(ApplicationManager.appContext, Manifest.permission.READ_CALENDAR)) {
                    // 如果不是选择了不再提醒，在请求时提示一次

                    type = PermissionTipDialog.CALENDAR;
                }

            } else {

                preferences.setBooleanPreferenceChecked(Manifest.permission.READ_CALENDAR, true);
                type = PermissionTipDialog.CALENDAR;

            }
        }

        if (type != -1) {

            PermissionTipDialog dialog = new PermissionTipDialog();
            dialog.setPermissionType(type);
            dialog.setOnConfirmListener(view -> requestEachPermission(activity, listener, permissions));

            if (activity != null && !activity.isFinishing()) {
                dialog.show(((EFragmentActivity) activity).getSupportFragmentManager(), PermissionTipDialog.class.getName());
            }

        } else {

            requestEachPermission(activity, listener, permissions);

        }

    }

    // 多个权限进行此配置请求
    public static void requestEachPermission(Activity activity, PermissionListener listener, String ... permissions) {
        // There is one slot per requested name. requestEach emits a Permission per name, and the
        // running index stores them in emission order; any slot still unfilled at completion stays
        // null.
        PermissionInfo permissionInfos[] = new PermissionInfo[permissions.length];
        new RxPermissions(activity).requestEach(permissions)
                .subscribe(new Subscriber<Permission>() {
                    int index = 0;

                    @Override
                    public void onCompleted() {
                        // onResults fires only on completion, and onError does nothing, so after a
                        // stream error the listener hears nothing.
                        if (listener != null) {
                            listener.onResults(permissionInfos);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Permission permission) {
                        addPermission(permission);
                    }

                    void addPermission(Permission permission) {
                        PermissionInfo info = new PermissionInfo();
                        info.granted = permission.granted;
                        info.name = permission.name;
                        info.shouldShowRationale = permission.shouldShowRequestPermissionRationale;
                        permissionInfos[index] = info;
                        index++;
                    }
                });
    }
}
