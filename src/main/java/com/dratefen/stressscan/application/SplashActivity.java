/*
 * Shows the splash layout full screen and ignores the back key while it is up. When the launch
 * intent carries the notification flag, a launch event is sent to analytics. For a user who is not
 * logged in, the local database is initialized before moving on. After 500 ms a LaunchRunnable
 * holding this activity is posted to a Handler.
 */
package com.dratefen.stressscan.application;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import app.shared.core.util.Analytics;
import app.shared.core.util.IntentExtra;
import app.shared.core.util.UserPrefs;

import com.dratefen.stressscan.R;
import com.dratefen.stressscan.data.database.DatabaseHelper;

import kotlin.jvm.internal.Intrinsics;

public final class SplashActivity extends BaseActivity {
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        Intrinsics.checkParameterIsNotNull(e, "e");
        // The back key press is swallowed while the splash is shown
        if (e.getKeyCode() != KeyEvent.KEYCODE_BACK || e.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(e);
        } else {
            // Returning false marks the back press as not handled and keeps it from the default
            // back handling; the key release still goes through super.
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Full screen without a title bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A window feature must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        Intent intent = getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        Bundle extras = intent.getExtras();
        // Extras are null when the activity starts with none, e.g. from the launcher; a missing
        // notification flag reads as false.
        if (extras != null) {
            if (extras.getBoolean(IntentExtra.NOTIFICATION_FLG.getKey(), false)) {
                Analytics.INSTANCE.sendEvent(Analytics.Category.Launch, "local_notification", "", null);
            }
        }
        UserPrefs userPrefs = UserPrefs.INSTANCE;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
        // Logged-in users skip the database initialization entirely.
        if (!userPrefs.isLoggedIn(applicationContext)) {
            Context helperContext = getApplicationContext();
            Intrinsics.checkExpressionValueIsNotNull(helperContext, "applicationContext");
            DatabaseHelper databaseHelper = new DatabaseHelper(helperContext);
            Context initContext = getApplicationContext();
            Intrinsics.checkExpressionValueIsNotNull(initContext, "applicationContext");
            databaseHelper.initialize(initContext);
        }
        // The Handler is bound to the main looper, so the runnable runs on the UI thread after 500
        // ms of splash display.
        new Handler().postDelayed(new LaunchRunnable(this), 500L);
    }
}
