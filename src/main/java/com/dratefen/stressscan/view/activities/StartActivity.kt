/*
 * Runs the onboarding screen: a three-page ViewPager with dot indicators and skip/next links, plus
 * an anonymous sign-up path. When the last page's fragment calls onAnonymousLogin, the activity
 * clears the stored credentials and registers a random username and password. It then requests a
 * token with the same pair, saves the id and token in shared preferences and opens
 * BaseSettingActivity for a result. Either a RESULT_OK from that screen or, in onStart, finding
 * token, id, birth and gender all non-empty opens HistoryActivity and finishes this activity.
 * checkClickFlg blocks a second registration while one is running; failures, token completion and
 * onStart clear it.
 */
package com.dratefen.stressscan.view.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.ComProgressDialog
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.controller.utils.NetworkErrorDialog
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.api.StressScanApi
import com.dratefen.stressscan.model.api.StressScanModel
import com.dratefen.stressscan.model.entity.ResisterEntity
import com.dratefen.stressscan.model.entity.TokenAuthEntity
import com.dratefen.stressscan.model.enumerate.BaseSetting
import com.dratefen.stressscan.view.adapters.StartPagerAdapter
import com.dratefen.stressscan.view.fragments.prepare.StartPageLastFragment

import org.apache.commons.lang3.RandomStringUtils

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

import java.security.SecureRandom
import java.util.UUID

/**
 * 新規登録TOPのコントローラ
 *
 */
class StartActivity : BaseActivity(), StartPageLastFragment.startInterface, ViewPager.OnPageChangeListener {

    /** 変数定義 */
    private lateinit var mViewPager: ViewPager
    /**
     * Page indicator dots, one per pager page; changeNavigation marks at most one as selected.
     */
    private lateinit var mPageOval1: ImageView
    private lateinit var mPageOval2: ImageView
    private lateinit var mPageOval3: ImageView

    private lateinit var mSkipLink: TextView
    private lateinit var mNextLink: TextView

    /**
     * Kept across recreation through the bundle and passed to HistoryActivity as the
     * STARTMEASURE_FLG extra.
     */
    private var isAnonymousLogin: Boolean = false

    /**
     * onActivityResult acts only on this request code.
     */
    private var REQUEST_CODE_BASESETTING = 100

    //誤作動防止のためのフラグ
    private var checkClickFlg = false

    /**
     * init
     *
     * @param {@link Bundle} savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the anonymous flag is restored, defaulting to false if the key is
        // absent.
        if(savedInstanceState != null) {
            isAnonymousLogin = savedInstanceState.getBoolean("isAnonymousLogin", false)

        }
        setContentView(R.layout.activity_start)
        mPageOval1 = findViewById(R.id.iv_start_page_oval_1) as ImageView
        mPageOval2 = findViewById(R.id.iv_start_page_oval_2) as ImageView
        mPageOval3 = findViewById(R.id.iv_start_page_oval_3) as ImageView

        mViewPager = findViewById(R.id.wd_start_pager) as ViewPager
        mViewPager.adapter = StartPagerAdapter(supportFragmentManager, applicationContext)
        mViewPager.addOnPageChangeListener(this)

        mSkipLink = findViewById(R.id.tv_start_skip) as TextView
        // Index 2 is the last page, where onPageSelected hides both links.
        mSkipLink.setOnClickListener { mViewPager.currentItem = 2 }
        mNextLink = findViewById(R.id.tv_start_next) as TextView
        // Moves one page forward; the link is hidden on page 2, so it is never tapped there.
        mNextLink.setOnClickListener { mViewPager.currentItem += 1 }

        // The listener is not called for the initial page, so this call sets the dots and link
        // visibility for page 0.
        onPageSelected(0)

        // 新リリースフラグを設定
        SharedPreferencesUtil.setNewReleaseFlg(this)
    }

    /**
     * bundle設定
     * @param outState
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)

        outState!!.putBoolean("isAnonymousLogin", isAnonymousLogin)
    }

    /**
     * 匿名ログインボタン notify
     */
    override fun onAnonymousLogin() {
        // The flag is set before the guard, so a tap that the guard blocks still leaves it true.
        isAnonymousLogin = true

        // Check-then-set means repeated taps start one registration until a callback or onStart
        // clears the flag.
        if (!checkClickFlg) {
            checkClickFlg = true
            anonymousRegister()
        }

    }

    /**
     * ログインボタン notify
     */
    override fun onLogin() {
        // LoginActivityへ遷移
        val intent = Intent(this, LoginActivity::class.java)
        // Request code 0 is not matched in onActivityResult, so the result of this screen is
        // ignored here.
        startActivityForResult(intent, 0)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        changeNavigation(position)
        // For example, position 1 selects the second dot and keeps both links visible, while
        // position 2 hides them.
        when (position) {
            0, 1 -> {
                // Visibility is only written when it differs from the current value.
                if (mSkipLink.visibility != View.VISIBLE) mSkipLink.visibility = View.VISIBLE
                if (mNextLink.visibility != View.VISIBLE) mNextLink.visibility = View.VISIBLE
            }
            2 -> {
                if (mSkipLink.visibility != View.GONE) mSkipLink.visibility = View.GONE
                if (mNextLink.visibility != View.GONE) mNextLink.visibility = View.GONE
            }
            else -> {
            }
        }

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    private fun changeNavigation(position: Int) {
        // All dots are cleared first, so a position outside 0..2 leaves none selected.
        mPageOval1.isSelected = false
        mPageOval2.isSelected = false
        mPageOval3.isSelected = false
        when (position) {
            0 -> mPageOval1.isSelected = true
            1 -> mPageOval2.isSelected = true
            2 -> mPageOval3.isSelected = true
            else -> {
            }
        }
    }

    /**
     * 匿名会員登録
     */
    private fun anonymousRegister() {
        //Tokenを空文字に設定
        SharedPreferencesUtil.setToken(this, "")
        //meIDを空文字に設定
        SharedPreferencesUtil.setMeId(this, "")
        //Genderを空文字に設定
        SharedPreferencesUtil.setGender(this, "")
        //Birthを空文字に設定
        SharedPreferencesUtil.setBirth(this, "")

        // The cleared token and id make the onStart check fail until new values are saved.
        Timber.i("anonymousRegister start")

        //ネットワークのエラーチェック
        if (!NetworkErrorDialog.checkNetwork(this)) {
            //ネットワークエラー表示
            NetworkErrorDialog.showErrorDialog(this,null)
            // Clearing the guard lets the user tap again after the network error dialog.
            checkClickFlg = false
            return
        }

        // On success this dialog stays up through the token request and is dismissed in login's
        // callbacks.
        ComProgressDialog.showDialog(this)

        // A random UUID string joined to a fixed domain gives a unique throwaway username.
        val username = UUID.randomUUID().toString() + "@anonymous-user.example"
        // 10桁の英数字によるパスワード生成
        val password = RandomStringUtils.random(10, 0, 0, true, true, null, SecureRandom())

        // Only the username is logged; the password is kept only in local variables and the
        // request maps.
        Timber.i("username::" + username)

        // Keys must match what memberRegister expects in its request body.
        val entity = HashMap<String, String>()
        entity.put("username", username)
        entity.put("password", password)
        //会員登録
        StressScanModel.getRestAdapter()
                .create(StressScanApi::class.java)
                .memberRegister(entity)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResisterEntity> {
                    // Under the Rx contract this excludes onCompleted, so no sign-up event is sent
                    // on failure.
                    override fun onError(e: Throwable?) {
                        Timber.e("StartActivity anonymousRegister error = " + e?.message, e)

                        ComProgressDialog.dismissDialog()
                        checkClickFlg = false
                        showErrMessage(getString(R.string.login_msg_failed_to_login))
                    }

                    // On success the same credentials are passed straight to login, chaining the
                    // two requests.
                    override fun onNext(response: ResisterEntity?) {
                        val id = response?.id
                        Timber.i("id::" + id)
                        // A null response and a response without an id both take the else branch.
                        if (id != null) {
                            //IDを保存
                            SharedPreferencesUtil.setMeId(applicationContext, id)
                            //ログイン
                            login(username, password)
                        } else {
                            Timber.e("id not found::")
                            ComProgressDialog.dismissDialog()
                            checkClickFlg = false
                            showErrMessage(getString(R.string.login_msg_token_not_found))
                        }
                    }

                    // Runs whenever no error occurred, including after onNext found no id, so the
                    // sign-up event is sent in that case too.
                    override fun onCompleted() {
                        EventTracker
                                .sendEvent(
                                        EventTracker.Category.SignUp,
                                        "complete",
                                        "anonymous",
                                        null)
                        Timber.i("success::")
                    }
                })
    }

    /**
     * 匿名ログイン
     *
     * @param username
     * @param password
     */
    fun login(username: String, password: String) {
        // Builds the same username/password map as registration; the token endpoint receives no
        // other fields.
        val entity = HashMap<String, String>()
        entity.put("username", username)
        entity.put("password", password)
        StressScanModel.getRestAdapter()
                .create(StressScanApi::class.java)
                .getToken(entity)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<TokenAuthEntity> {
                    override fun onError(e: Throwable?) {

                        Timber.e("StartActivity login error = " + e?.message, e)

                        ComProgressDialog.dismissDialog()
                        checkClickFlg = false
                        showErrMessage(getString(R.string.login_msg_failed_to_login))

                    }

                    // The token is saved with the member flag set to false.
                    override fun onNext(response: TokenAuthEntity?) {
                        val token = response?.token
                        if (token != null) {
                            //Tokenを保存
                            SharedPreferencesUtil.setToken(applicationContext, token)
                            //MemberLoginフラグをfalseに設定
                            SharedPreferencesUtil.setMember(applicationContext, false)

                            // This is where the dialog shown in anonymousRegister is closed on the
                            // success path.
                            ComProgressDialog.dismissDialog()

                            // BaseSettingActivityへ遷移
                            val intent = Intent(applicationContext, BaseSettingActivity::class.java)
                            // The extra tells BaseSettingActivity it was opened from this screen.
                            intent.putExtra(BaseSetting.IntentExtraName.FROM_STARTACTIVITY_FLG.intentName, true)
                            startActivityForResult(intent, REQUEST_CODE_BASESETTING)

                        } else {
                            // This branch leaves checkClickFlg set; onCompleted clears it
                            // afterwards.
                            Timber.e("token not found::")
                            ComProgressDialog.dismissDialog()
                            showErrMessage(getString(R.string.login_msg_token_not_found))
                        }
                    }

                    override fun onCompleted() {
                        EventTracker
                                .sendEvent(
                                        EventTracker.Category.Login,
                                        "complete",
                                        "anonymous",
                                        null)
                        Timber.i("success!")
                        // Clears the guard both after a saved token and after the missing-token
                        // branch.
                        checkClickFlg = false

                    }
                })

    }

    /**
     * エラーメッセージを表示します
     *
     * @param msg
     */
    fun showErrMessage(msg: String) {
        val dialog = AlertDialog.Builder(this).create()
        dialog.setMessage(msg)
        // The listener is empty; the positive button only dismisses the dialog.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok)) { dialog, whichButton ->
        }
        dialog.show()
    }

    /**
     * On start
     */
    override fun onStart() {
        super.onStart()
        Timber.i("onStart")
        // All four values must be non-empty; for example a saved token and id with an empty birth
        // keeps the user on this screen.
        if (SharedPreferencesUtil.getToken(applicationContext).length != 0 && SharedPreferencesUtil.getMeId(applicationContext).length != 0
                && SharedPreferencesUtil.getBirth(applicationContext).length != 0 && SharedPreferencesUtil.getGender(applicationContext).length != 0) {

            // Historyへ遷移
            val intent = Intent(applicationContext,
                    HistoryActivity::class.java)
            // The anonymous flag travels on so HistoryActivity knows how the user arrived.
            intent.putExtra(BaseSetting.IntentExtraName.STARTMEASURE_FLG.intentName, isAnonymousLogin)

            startActivity(intent)

            // Finishing removes this screen from the back stack once the user is set up.
            finish()

        }
        // Cleared on every start, such as when returning from LoginActivity, so the anonymous
        // button works again.
        checkClickFlg = false

    }

    /**
     * A back key-down is not passed to super, so onBackPressed never runs on this screen; other
     * keys and key-ups go to super.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Start画面は戻るボタンを使用させない
        return if (e.keyCode == KeyEvent.KEYCODE_BACK && e.action == KeyEvent.ACTION_DOWN) false
        else super.dispatchKeyEvent(e)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {

            REQUEST_CODE_BASESETTING -> {

                // Any other result, such as a cancel, leaves the user on this screen with the
                // token already saved.
                if (resultCode == Activity.RESULT_OK) {

                    // Historyへ遷移
                    val intent = Intent(applicationContext,
                            HistoryActivity::class.java)
                    intent.putExtra(BaseSetting.IntentExtraName.STARTMEASURE_FLG.intentName, isAnonymousLogin)

                    startActivity(intent)

                    finish()

                }

            }

        }
    }
}
