/*
 * Application class that sets up process-wide services: multidex, logging, the Realm database,
 * Stetho inspection, Fabric with Crashlytics and Twitter login, and analytics trackers.
 * attachBaseContext runs first, publishes the instance and plants the Crashlytics log tree.
 * onCreate then starts the libraries; Realm.init comes before Stetho's Realm inspector and before
 * the default Realm configuration is set. CrashlyticsTree forwards warnings and errors to
 * Crashlytics as non-fatal reports.
 */
package com.dratefen.stressscan

import android.content.Context
import android.support.multidex.MultiDex
import android.support.multidex.MultiDexApplication
import android.util.Log

import com.crashlytics.android.Crashlytics
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.db.RealmWrapper
import com.facebook.stetho.Stetho
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.twitter.sdk.android.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.uphyca.stetho_realm.RealmInspectorModulesProvider

import io.fabric.sdk.android.Fabric
import io.realm.Realm

import timber.log.Timber

class MyApplication : MultiDexApplication() {
    private lateinit var tracker: Tracker

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed before anything else so that classes in secondary dex files can load during
        // the rest of startup.
        MultiDex.install(this)
        instance = this
        Timber.plant(CrashlyticsTree())
    }
    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        Stetho.initialize(
                Stetho.newInitializerBuilder(this)
                        .enableDumpapp(Stetho.defaultDumperPluginsProvider(this))
                        .enableWebKitInspector(RealmInspectorModulesProvider.builder(this)
                                .withEncryptionKey(RealmWrapper.encryptFileName, SharedPreferencesUtil.getRealmKey(applicationContext))
                                .build())
                        .build()
        )
        val authConfig = TwitterAuthConfig(
                resources.getString(R.string.login_twitter_key),
                resources.getString(R.string.login_twitter_sec)
        )
        Fabric.with(this, Crashlytics(), Twitter(authConfig))

        val me_id = SharedPreferencesUtil.getMeId(this)
        // Crash reports are tagged with the stored user id only when one is present.
        if (me_id != "") {
            Crashlytics.setUserIdentifier(me_id)
        }
        EventTracker.setup(applicationContext)
        tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker)

        Realm.setDefaultConfiguration(RealmWrapper.getRealmConfig(this))
    }

    companion object {
        /**
         * Set in attachBaseContext; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: MyApplication
    }

    class CrashlyticsTree : Timber.Tree() {
        private val CRASHLYTICS_KEY_PRIORITY = "priority"
        private val CRASHLYTICS_KEY_TAG = "tag"
        private val CRASHLYTICS_KEY_MESSAGE = "message"

        /**
         * Priorities at WARN (5) and above store the priority, tag and message as Crashlytics
         * keys, then send a non-fatal report. With no throwable, the message is wrapped in a new
         * Exception so a stack trace is still recorded.
         */
        override fun log(priority: Int, tag: String?, message: String?, t: Throwable?) {
            // Only warnings and above are reported to Crashlytics
            if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
                return
            }

            Crashlytics.setInt(CRASHLYTICS_KEY_PRIORITY, priority)
            Crashlytics.setString(CRASHLYTICS_KEY_TAG, tag)
            Crashlytics.setString(CRASHLYTICS_KEY_MESSAGE, message)

            if (t == null) {
                Crashlytics.logException(Exception(message))
            } else {
                Crashlytics.logException(t)
            }
        }
    }
}
