/*
 * Sets up process-wide services once per app process, in a fixed order. attachBaseContext installs
 * multidex, publishes this object in the static instance field and hands the application context
 * to the data layer before any activity runs. onCreate then starts Firebase, Crashlytics, Twitter
 * login, Realm and analytics, and finally starts a remote config fetch. getInstance returns the
 * published object and throws if it is read before attachBaseContext has set it. CrashlyticsTree
 * turns log calls into Crashlytics non-fatal reports, attaching priority, tag and message as keys.
 */
package com.dratefen.stressscan.application;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import app.shared.core.util.Analytics;
import app.shared.core.util.UserPrefs;

import com.crashlytics.android.Crashlytics;
import com.dratefen.stressscan.R;
import com.dratefen.stressscan.data.KohadaAPI;
import com.dratefen.stressscan.data.database.DatabaseHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import kotlin.jvm.internal.Intrinsics;

import timber.log.Timber;

public final class MyApplication extends MultiDexApplication {
    /**
     * Set in attachBaseContext, which runs before onCreate; until then it is null, and getInstance
     * throws an uninitialized-property error instead of returning null.
     */
    public static MyApplication instance;
    /**
     * Built from the app_tracker XML resource in onCreate.
     */
    private Tracker tracker;

    public static final MyApplication getInstance() {
        MyApplication app = instance;
        if (app == null) {
            Intrinsics.throwUninitializedPropertyAccessException("instance");
            throw null;
        }
        return app;
    }

    /**
     * Developer mode is off, so fetches keep normal throttling; a RemoteConfigListener built
     * around the same config instance is used for the fetch.
     */
    private final void initRemoteConfig() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
        settingsBuilder.setDeveloperModeEnabled(false);
        config.setConfigSettings(settingsBuilder.build());
        // Defaults are set before the fetch so that any value read before the fetch finishes comes
        // from the XML resource.
        config.setDefaults(R.xml.remote_config_defaults);
        // Cached values expire after one hour
        config.fetch(3600L).a(new RemoteConfigListener(config));
    }

    @Override
    protected void attachBaseContext(Context base) {
        Intrinsics.checkParameterIsNotNull(base, "base");
        super.attachBaseContext(base);
        // Must run inside attachBaseContext, before classes from secondary dex files are loaded.
        MultiDex.install(this);
        // Published here, earlier than onCreate, so code run during onCreate can already call
        // getInstance.
        instance = this;
        KohadaAPI.INSTANCE.setContext(this);
        Timber.a(new CrashlyticsTree());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase is started first because the Firebase Analytics and remote config calls later
        // in this method rely on it.
        FirebaseApp.initializeApp(this);
        Fabric.with(this, new Crashlytics());
        TwitterAuthConfig twitterConfig = new TwitterAuthConfig(getResources().getString(R.string.login_twitter_key), getResources().getString(R.string.login_twitter_sec));
        TwitterConfig.Builder builder = new TwitterConfig.Builder(this);
        builder.twitterAuthConfig(twitterConfig);
        Twitter.initialize(builder.build());
        // Realm must be initialized before the configuration from DatabaseHelper is used further
        // down.
        Realm.init(this);
        String userId = UserPrefs.INSTANCE.getUserId(this);
        // An empty user id means no stored user; only a non-empty id is attached to crash reports
        // and Firebase Analytics.
        if (!Intrinsics.areEqual(userId, "")) {
            Crashlytics.a(userId);
            FirebaseAnalytics.getInstance(this).setUserId(userId);
        }
        Analytics analytics = Analytics.INSTANCE;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
        analytics.init(applicationContext);
        Tracker appTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
        Intrinsics.checkExpressionValueIsNotNull(appTracker, "GoogleAnalytics.getInsta\u2026racker(R.xml.app_tracker)");
        tracker = appTracker;
        Realm.b(DatabaseHelper.Companion.getRealmConfiguration(this));
        initRemoteConfig();
    }

    public static final class CrashlyticsTree extends Timber.Tree {
        private final String priorityKey;
        private final String tagKey;
        private final String messageKey;

        public CrashlyticsTree() {
            this.priorityKey = "priority";
            this.tagKey = "tag";
            this.messageKey = "message";
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Verbose, debug and info messages are not reported
            if (priority != Log.VERBOSE && priority != Log.DEBUG && priority != Log.INFO) {
                Crashlytics.setInt(this.priorityKey, priority);
                Crashlytics.setString(this.tagKey, tag);
                Crashlytics.setString(this.messageKey, message);
                // Without a throwable, a new Exception wrapping the message is created so the
                // report still carries a stack trace from this point.
                if (t == null) {
                    Crashlytics.logException(new Exception(message));
                } else {
                    Crashlytics.logException(t);
                }
            }
        }
    }
}
