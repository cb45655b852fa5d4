package com.dratefen.stressscan.view.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.enumerate.BaseSetting

/**
 * アプリ起動時に表示します。
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_splash)


        // Extras are null on a normal launcher start, so the launch event is sent only when the
        // notification flag was passed.
        intent.extras?.let { bundle ->
            if (bundle.getBoolean(BaseSetting.IntentExtraName.NOTIFICATION_FLG.intentName, false)) {
                EventTracker.sendEvent(EventTracker.Category.Launch,
                        "local_notification", "", null)
            }
        }



        // Copies the Realm data to its encrypted file while the flag is unset. This runs
        // synchronously before the delay starts.
        if (!SharedPreferencesUtil.getRealmEncryptFlg(applicationContext)) {

            RealmWrapper(applicationContext).copyEncryptFile(applicationContext)
        }

        // After 500 ms, a token and user id plus birth and gender go to history, a token and id
        // alone go to base settings, and anything else goes to start.
        Handler().postDelayed({

            //token保存されている場合
            if (SharedPreferencesUtil.getToken(applicationContext).isNotEmpty() &&
                    //userIDが保存されている場合
                    SharedPreferencesUtil.getMeId(applicationContext).isNotEmpty()) {
                //誕生日が入力されていて
                if (SharedPreferencesUtil.getBirth(applicationContext).isNotEmpty() && //性別も入力されている場合
                        SharedPreferencesUtil.getGender(applicationContext).isNotEmpty()) {
                    val intent = Intent(applicationContext, HistoryActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                    return@postDelayed
                }

                //誕生日か性別が未入力の場合は基本設定をしてもらう
                startActivity(Intent(applicationContext, BaseSettingActivity::class.java))
                finish()
                return@postDelayed
            }

            //tokenかuserIDが無い場合はスタート画面へ
            startActivity(Intent(applicationContext, StartActivity::class.java))
            finish()
        }, 500)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back key-down is swallowed, so Back cannot close the splash before routing.
        return if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            false
        } else super.dispatchKeyEvent(event)
    }
}
