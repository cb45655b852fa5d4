// Stands in for RxPermissions (com.tbruyelle.rxpermissions.RxPermissions, RxJava 1), over the
// platform permission calls. request(perms) gives an Observable that, when subscribed, emits true if
// every permission is already granted; otherwise it asks for them with
// ActivityCompat.requestPermissions and emits whether they are all granted right after asking
// (a grant the user gives later in the system dialog is not waited for: the app's next request
// sees it). Under Robolectric, ShadowApplication's granted permissions decide.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.concurrent.Callable;

import rx.Observable;

public class RxPermissions {
    private static final int REQUEST_CODE = 42;

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (allGranted(permissions)) {
                    return true;
                }
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                return allGranted(permissions);
            }
        });
    }

    private boolean allGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
