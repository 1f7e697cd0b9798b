// Stand-in for RxPermissions over RxJava 1 (not served by any registry): emits the permissions' current granted state as the system reports it, without prompting.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

/**
 * Each permission is checked afresh on every subscription; request with no permissions emits true
 * here, whereas RxPermissions throws IllegalArgumentException.
 */
public class RxPermissions {
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).all(p -> p.granted);
    }

    public Observable<Permission> requestEach(String... permissions) {
        return Observable.defer(() -> {
            List<Permission> list = new ArrayList<>();
            for (String name : permissions) {
                boolean granted = activity.checkPermission(name, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
                boolean rationale = !granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(name);
                list.add(new Permission(name, granted, rationale));
            }
            return Observable.from(list);
        });
    }
}
