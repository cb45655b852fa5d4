/*
 * Signs a user in, either with email and password or through the Twitter and Facebook SDK buttons,
 * and ends by opening BaseSettingActivity. The email path runs onClickLogin and then getMe. The
 * social path runs from the SDK callbacks, which onActivityResult feeds, into getBackend. Each
 * path wipes the previous session (token, last sync, sync API time and the Realm store) and then
 * saves the new token, user id and member flag in shared preferences. A progress dialog is shown
 * while requests or SDK results are pending, and each success or failure path dismisses it. When
 * the registration or base-setting screen returns, this activity finishes.
 */
package com.dratefen.stressscan.view.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.util.Patterns
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.ComProgressDialog
import com.dratefen.stressscan.controller.utils.Const
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.controller.utils.NetworkErrorDialog
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.api.StressScanApi
import com.dratefen.stressscan.model.api.StressScanModel
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.entity.BackendRegisterEntity
import com.dratefen.stressscan.model.entity.MeEntity
import com.dratefen.stressscan.model.entity.TokenAuthEntity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterLoginButton

import java.util.UUID

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * ログイン画面
 *
 */

class LoginActivity : BaseActivity() {

    /**
     * Request codes for child screens and SDK flows, matched against requestCode in
     * onActivityResult. The values 105, 106, 107 and 140 are distinct, so each result reaches
     * exactly one branch.
     */
    private val RECUESTCODE_REGISTER = 105
    private val RECUESTCODE_BASS = 106
    /**
     * Also passed to FacebookSdk.sdkInitialize in onCreate, so Facebook results checked in
     * onActivityResult use this same value.
     */
    private val RECUESTCODE_FACEBOOK = 107
    /**
     * Stays 0 until onCreate assigns 140, and only then is it compared in onActivityResult.
     */
    private var RECUESTCODE_TWITTER = 0
    private lateinit var twitterButton: TwitterLoginButton

    // for facebook
    private lateinit var callbackManager: CallbackManager
    private lateinit var facebookButton: LoginButton

    /**
     * Initializes the Facebook SDK, builds the toolbar and wires the email, register, Twitter and
     * Facebook buttons to the flows described above.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        RECUESTCODE_TWITTER = 140
        // Runs before setContentView because the inflated layout contains the Facebook
        // LoginButton, which needs the SDK initialized.
        FacebookSdk.sdkInitialize(applicationContext, RECUESTCODE_FACEBOOK, null)

        // Keeps the soft keyboard hidden when the screen opens, even though it has text fields.
        window
                .setSoftInputMode(
                        WindowManager.LayoutParams
                                .SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        setContentView(R.layout.activity_login)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back_green)
        setSupportActionBar(toolbar)
        // The `!!` relies on setSupportActionBar on the line above having installed the toolbar as
        // the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = resources.getString(R.string.login_bar_title)

        // ログインボタン
        val loginButton = findViewById<Button>(R.id.bt_login_action)
        loginButton.setOnClickListener {
            // Passes the activity itself as the context, so error dialogs raised later attach to
            // this window.
            onClickLogin(this@LoginActivity)
        }

        // 会員登録ボタン
        val registerButton = findViewById<TextView>(R.id.bt_login_register)
        registerButton.setOnClickListener {
            val intent = Intent(this@LoginActivity, MemberRegisterActivity::class.java)
            // Any result from the registration screen, even a cancel, finishes this activity in
            // onActivityResult.
            startActivityForResult(intent, RECUESTCODE_REGISTER)
        }

        twitterButton = findViewById(R.id.bt_login_twitter)
        // On success the session's token and secret are exchanged through getBackend under the
        // name "twitter". On failure, only the progress dialog that onActivityResult showed is
        // closed.
        twitterButton.callback = object : com.twitter.sdk.android.core.Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                val session = result.data
                val authToken = session.authToken
                val token = authToken.token
                val secret = authToken.secret
                Timber.i("twitter login success")
                getBackend("twitter", token, secret)
            }

            override fun failure(exception: TwitterException) {
                Timber.i("failure = " + exception.message)
                ComProgressDialog.dismissDialog()
            }
        }

        // fb
        facebookButton = findViewById(R.id.bt_login_facebook)
        callbackManager = CallbackManager.Factory.create()
        // Facebook gives only an access token, so getBackend receives an empty secret and the name
        // "facebook-app". Cancel and error just close the dialog.
        facebookButton.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                val token = loginResult.accessToken.token
                getBackend("facebook-app", token, "")
            }

            override fun onCancel() {
                Timber.i("Facebook ログイン失敗")
                ComProgressDialog.dismissDialog()
            }

            override fun onError(exception: FacebookException) {
                Timber.i("failure = " + exception.message)
                ComProgressDialog.dismissDialog()
            }
        })
        // Places the fb drawable on the left of the button text and nothing on the other sides.
        facebookButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fb, 0, 0, 0) //アイコンをセットする
    }

    /**
     * resultCode is ignored for the register and base-setting branches: both finish the login
     * screen on any outcome. For Twitter and Facebook, the progress dialog is shown before
     * forwarding the result to the SDK, so the SDK callbacks above can dismiss it whether login
     * succeeded or not.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.i("login onActivityResult")

        if (requestCode == RECUESTCODE_REGISTER) {
            this@LoginActivity.finish()
        } else if (requestCode == RECUESTCODE_BASS) {
            this@LoginActivity.finish()
        } else if (requestCode == RECUESTCODE_TWITTER) {
            ComProgressDialog.showDialog(this)
            Timber.i("RECUESTCODE_TWITTER onActivityResult")
            twitterButton.onActivityResult(requestCode, resultCode, data)
        } else if (requestCode == RECUESTCODE_FACEBOOK) {
            ComProgressDialog.showDialog(this)
            Timber.i("RECUESTCODE_FACEBOOK onActivityResult")
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * ログイン
     */
    fun onClickLogin(context: Context) {
        // Checks run in order: empty fields first, then email format, then connectivity, and only
        // then the token request.
        val unameEditText = findViewById<EditText>(R.id.et_login_username)
        val passEditText = findViewById<EditText>(R.id.et_login_password)
        val uname: String = unameEditText.text.toString()
        val pass: String = passEditText.text.toString()

        Timber.i("username::" + uname)

        // Example: an empty password shows the empty-input message. The name "abc" with a password
        // fails the Patterns.EMAIL_ADDRESS match and shows the invalid-mail message.
        if (uname.isEmpty() || pass.isEmpty()) {
            // 入力情報の入力漏れ
            val errorMessage: String = getString(R.string.login_msg_input_empty)
            showErrMessage(context, errorMessage)
        } else if (!Patterns.EMAIL_ADDRESS.matcher(uname).matches()) {
            // メールアドレスの形式に問題あり
            val errorMessage: String = getString(R.string.login_msg_invalid_mail)
            showErrMessage(context, errorMessage)
        } else if (!NetworkErrorDialog.checkNetwork(this@LoginActivity)) {
            // ネットワーク接続エラー
            NetworkErrorDialog.showErrorDialog(this@LoginActivity, null)
        } else {
            // ログイン要求
            ComProgressDialog.showDialog(this@LoginActivity)

            // Sends the credentials as a map to getToken on a new thread and handles the response
            // on the main thread. The subscription is kept in the inherited subscriptions
            // collection.
            subscriptions.add(StressScanModel.getRestAdapter().create(StressScanApi::class.java)
                    .getToken(hashMapOf("username" to uname, "password" to pass))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<TokenAuthEntity> {
                        override fun onNext(response: TokenAuthEntity?) {
                            val token: String? = response?.token
                            // Logs only whether a token arrived, masking its value.
                            Timber.i("token::" + if (token != null) "****" else null)
                            // A null response also lands here, because response?.token is then
                            // null.
                            if (token == null) {
                                Timber.e("token not found::")
                                ComProgressDialog.dismissDialog()
                                val errorMessage: String = getString(R.string.login_msg_token_not_found)
                                showErrMessage(context, errorMessage)
                            } else {
                                // 保存済みのログイン情報を削除
                                SharedPreferencesUtil.clearSyncAPITime(applicationContext)
                                // The previous account's token, sync markers and Realm data are
                                // cleared before the new token is stored, so the new user never
                                // sees old local data.
                                SharedPreferencesUtil.setToken(applicationContext, "")
                                SharedPreferencesUtil.setLastSync(applicationContext, "")
                                RealmWrapper(applicationContext).clearRealm()

                                // The new token is stored before getMe is requested, which keeps
                                // the two calls in sequence.
                                SharedPreferencesUtil.setToken(context, token)
                                Timber.i("token saved")
                                getMe(context)
                            }
                        }

                        // For a normal completion this runs after onNext, so the mail sign-up
                        // event is sent whatever onNext decided.
                        override fun onCompleted() {
                            Timber.i("success!")
                            // イベント送信：メールでのサインアップ
                            EventTracker.sendEvent(EventTracker.Category.SignUp, "complete", "mail", null)
                        }

                        // Network or HTTP failures end here, and the user sees the generic
                        // failed-to-login message.
                        override fun onError(e: Throwable?) {
                            Timber.e("LoginActivity onClickLogin error = ${e?.message}", e)
                            ComProgressDialog.dismissDialog()
                            val errorMessage: String = getString(R.string.login_msg_failed_to_login)
                            showErrMessage(context, errorMessage)
                        }
                    }))
        }
    }

    /**
     * userの情報取得API
     */
    fun getMe(context: Context) {
        // Fetches the signed-in user's profile, stores its id, birth date and gender, marks the
        // user as a member, and then opens BaseSettingActivity.
        subscriptions.add(StressScanModel.getRestAdapter().create(StressScanApi::class.java).getMe()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<MeEntity> {
                    override fun onNext(response: MeEntity?) {
                        // A string template turns a null user into the text "null", so a missing
                        // id is stored and sent to Crashlytics as "null".
                        val me = "${response?.user}"
                        Timber.i("user::" + me)
                        SharedPreferencesUtil.setMeId(context, me)
                        Crashlytics.setUserIdentifier(me)
                        SharedPreferencesUtil.setMember(context, true)
                        ComProgressDialog.dismissDialog()

                        // A missing birth date is stored as an empty string.
                        val birth: String = response?.birthDate ?: ""
                        SharedPreferencesUtil.setBirth(context, birth)

                        val gender = response?.gender
                        // Only the two known request strings map to a GENDER_KBN value. Any other
                        // non-empty value, or an empty one, writes no gender.
                        if (!gender.isNullOrEmpty()) {
                            if (gender == Const.GENDER_REQ_STR_MALE) {
                                SharedPreferencesUtil.setGender(context, Const.GENDER_KBN.MALE.toString())
                            } else if (gender == Const.GENDER_REQ_STR_FEMALE) {
                                SharedPreferencesUtil.setGender(context, Const.GENDER_KBN.FEMALE.toString())
                            }
                        }

                        val intent = Intent(context, BaseSettingActivity::class.java)
                        // Uses RECUESTCODE_BASS, so returning from the base-setting screen
                        // finishes this activity.
                        startActivityForResult(intent, RECUESTCODE_BASS)
                    }

                    override fun onCompleted() {
                        Timber.i("success!")
                    }

                    // Reached when the profile request fails after the token was already saved.
                    // Only the dialog and error message are handled here.
                    override fun onError(e: Throwable?) {
                        Timber.e("LoginActivity getMe error = ${e?.message}", e)
                        ComProgressDialog.dismissDialog()
                        val errorMessage: String = getString(R.string.login_msg_failed_to_login)
                        showErrMessage(context, errorMessage)
                    }
                }))
    }

    /**
     * エラー通知ダイアログを表示する
     * @param context コンテキスト
     * @param msg 表示エラーメッセージ
     */
    fun showErrMessage(context: Context, msg: String) {
        // The OK button has a null listener, so tapping it just closes the dialog.
        AlertDialog.Builder(context).setMessage(msg)
                .setPositiveButton(getString(android.R.string.ok), null).show()
    }

    /**
     * Exchanges a social provider token and secret for this service's token. A fresh random UUID
     * is generated on each call and sent along with the request.
     */
    private fun getBackend(api: String, token: String, secret: String) {
        val uuid = UUID.randomUUID().toString()
        val stressScanApi = StressScanModel.getRestAdapter().create(StressScanApi::class.java)
        subscriptions.add(stressScanApi.getBackendToken(api, token, secret, uuid)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<BackendRegisterEntity> {
                    override fun onNext(response: BackendRegisterEntity?) {

                        // As in getMe, a null id becomes the text "null".
                        val me = "${response?.id}"
                        // The cast needs a non-null response carrying a token, because a null
                        // value makes the cast throw.
                        val token: String = response?.token as String

                        // 保存済みのログイン情報を削除
                        SharedPreferencesUtil.setToken(applicationContext, "")
                        SharedPreferencesUtil.setLastSync(applicationContext, "")
                        SharedPreferencesUtil.clearSyncAPITime(applicationContext)
                        RealmWrapper(applicationContext).clearRealm()

                        SharedPreferencesUtil.setToken(applicationContext, token)
                        SharedPreferencesUtil.setMeId(applicationContext, me)
                        Crashlytics.setUserIdentifier(me)
                        SharedPreferencesUtil.setMember(applicationContext, true)
                        ComProgressDialog.dismissDialog()
                        val intent = Intent(applicationContext, BaseSettingActivity::class.java)
                        // Uses RECUESTCODE_BASS, so returning from the base-setting screen
                        // finishes this activity.
                        startActivityForResult(intent, RECUESTCODE_BASS)

                    }

                    override fun onCompleted() {
                        Timber.i("success!")
                        // イベント送信：ソーシャルでのサインアップ
                        EventTracker.sendEvent(EventTracker.Category.SignUp, "complete", api, null)
                    }

                    override fun onError(e: Throwable?) {
                        // Any failure only dismisses the dialog and shows the generic message,
                        // leaving the stored session untouched.
                        Timber.e("LoginActivity getBackend error = ${e?.message}", e)
                        ComProgressDialog.dismissDialog()
                        val errorMessage = getString(R.string.login_msg_failed_to_login)
                        showErrMessage(this@LoginActivity, errorMessage)
                    }
                }))

    }

}
