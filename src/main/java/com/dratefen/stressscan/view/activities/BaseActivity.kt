package com.dratefen.stressscan.view.activities

import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

open class BaseActivity : AppCompatActivity() {
    var startCount = 0
    var pauseCount = 0
    // The screen's requests in flight, dropped when it is destroyed.
    protected val subscriptions = CompositeSubscription()

    //Instance of firebase
    companion object {
        val fireBaseInstance: FirebaseRemoteConfig
            get() {
                return FirebaseRemoteConfig.getInstance()
            }

        //Movie advertising configuration value(key)
        var KEY_FIRE_BASE_MOVIE = "dfp_movie_enabled"
            private set

        //Movie Advertising settings(value)
        var VAL_MOVIE_ENABLED = "1"
            private set

        fun checkConfigMovie(): Boolean {
            // Only an exact "1" enables movie ads. Any other string returns false.
            return fireBaseInstance.getString(KEY_FIRE_BASE_MOVIE) == VAL_MOVIE_ENABLED
        }
    }

    /**
     * On return to the foreground, checks the stored login data and refreshes the remote config
     */
    override fun onStart() {
        super.onStart()
        // startCount counts earlier onStart calls and pauseCount counts onPause calls. The first
        // onStart is skipped (startCount 0). Every later onStart follows at least one pause per
        // earlier start, so it runs the check, also when a pause without a stop (a permission
        // prompt) left pauseCount ahead.
        if (startCount != 0 && pauseCount >= startCount) {
            Timber.i("foreground:" + startCount)
            //sharedPreference
            val token = SharedPreferencesUtil.getToken(applicationContext)
            if (token.isEmpty() || SharedPreferencesUtil.getMeId(applicationContext)
                    .isEmpty() || SharedPreferencesUtil.getBirth(applicationContext)
                    .isEmpty() || SharedPreferencesUtil.getGender(applicationContext).isEmpty()
            ) {
                //Check the name of the class currently displayed
                if (this.javaClass.simpleName != BaseActivity().javaClass.simpleName &&
                    this.javaClass.simpleName != LoginActivity().javaClass.simpleName &&
                    this.javaClass.simpleName != BaseSettingActivity().javaClass.simpleName &&
                    this.javaClass.simpleName != MemberRegisterActivity().javaClass.simpleName
                ) {
                    // The token is masked so that only whether it is empty reaches the log.
                    val tokenLog = " token = " + (if (token.isEmpty()) "" else "***")
                    val idLog = " ID = " + SharedPreferencesUtil.getBirth(applicationContext)
                    val genderLog = " Gender " + SharedPreferencesUtil.getGender(applicationContext)
                    Timber.e("BaseActivity onStart parameter is empty$tokenLog$idLog$genderLog")
                    //Launch StartActivity
                    Timber.i("Display Start!!::" + this.javaClass.simpleName)
                    Timber.i("Display Start!!::" + BaseActivity().javaClass.simpleName)
                    startActivity(Intent(this.applicationContext, StartActivity::class.java))
                }
            }
            //Calling remote config
            val remoteConfig: FirebaseRemoteConfig = fireBaseInstance
            //Debug flag setting
            remoteConfig.setConfigSettings(
                FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build()
            )
            //Set the default value by resource
            remoteConfig.setDefaults(R.xml.remote_config_defaults)
            //Get a remote configuration value from firebase
            //Decide the value of the cache validity period by debug flag
            val isDeveloperMode: Boolean = remoteConfig.info.configSettings.isDeveloperModeEnabled
            // Developer mode was set to false just above, so this gives 300 seconds. A fetch
            // within five minutes of the last one is served from the cache.
            val cacheExpiration: Long = if (isDeveloperMode) {
                //Debugging'0'
                0
            } else {
                //Production environment '300 seconds'
                300
            }
            //Get a new value from the server
            remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        if (task.isSuccessful) {
                            //Activate the fetched values
                            remoteConfig.activateFetched()
                            Timber.d("remoteConfigFetch success")
                            Timber.d("firebase " + remoteConfig.getString(KEY_FIRE_BASE_MOVIE))
                        } else {
                            //Executed if firebaseRemoteConfig acquisition fails
                            Timber.d("remoteConfigFetch failure")
                        }
                    }
                })
        }
        // This is incremented after the check, so the comparison sees the count from before this
        // call.
        startCount += 1
        Timber.i("onStart:" + startCount)
    }

    override fun onPause() {
        super.onPause()
        pauseCount += 1
        Timber.i("onPause" + pauseCount)
    }

    override fun onDestroy() {
        subscriptions.unsubscribe()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when {
            item == null -> super.onOptionsItemSelected(item)
            else -> {
                when (item.itemId) {
                    android.R.id.home -> {
                        // After finishing, this still returns the superclass result rather than
                        // true.
                        finish()
                    }
                }
                super.onOptionsItemSelected(item)
            }
        }
    }
}
