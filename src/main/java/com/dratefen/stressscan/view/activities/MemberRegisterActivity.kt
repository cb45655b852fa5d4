/*
 * Runs the member sign-up screen, which offers either email/password registration or sign-in
 * through the Twitter and Facebook login buttons. A register tap checks the form, calls
 * memberRegister and, once an id comes back, calls login to fetch a token. The social buttons pass
 * their provider tokens to getBackend instead. Both paths store the token, member id and member
 * flag through SharedPreferencesUtil, then open BaseSettingActivity with RECUESTCODE_BASS; when
 * that returns, this screen finishes. Network calls run on a new thread, deliver on the main
 * thread, and are added to subscriptions from BaseActivity.
 */
package com.dratefen.stressscan.view.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.ComProgressDialog
import com.dratefen.stressscan.controller.utils.NetworkErrorDialog
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.api.StressScanApi
import com.dratefen.stressscan.model.api.StressScanModel
import com.dratefen.stressscan.model.entity.BackendRegisterEntity
import com.dratefen.stressscan.model.entity.ResisterEntity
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
import java.util.regex.Pattern

import org.apache.commons.lang3.StringUtils

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 *
 * 会員登録画面クラス
 *
 * @see BaseActivity
 */
class MemberRegisterActivity : BaseActivity() {
    /**
     * Request code for BaseSettingActivity; any result that comes back with this code makes
     * onActivityResult finish this activity, whatever the result code.
     */
    private val RECUESTCODE_BASS = 206
    /**
     * Passed to FacebookSdk.sdkInitialize and compared in onActivityResult, so that Facebook login
     * results are routed to callbackManager.
     */
    private val RECUESTCODE_FACEBOOK = 107
    /**
     * Compared in onActivityResult, so that Twitter login results are forwarded to twitterButton.
     */
    private var RECUESTCODE_TWITTER = 140
    /**
     * Created in onCreate before facebookButton registers its callback; onActivityResult forwards
     * Facebook results to it, and it then calls onSuccess, onCancel or onError.
     */
    private lateinit var callbackManager: CallbackManager
    /**
     * Guards the register button: it is set on the first tap, and later taps are ignored until a
     * validation error, a failure, the end of login or onStart clears it. Without it, repeated
     * taps would send duplicate memberRegister requests.
     */
    private var checkClickFlg: Boolean = false

    private lateinit var twitterButton: TwitterLoginButton
    private lateinit var facebookButton: LoginButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK is initialized before setContentView inflates the layout that holds the Facebook
        // LoginButton.
        FacebookSdk.sdkInitialize(applicationContext,RECUESTCODE_FACEBOOK)
        // ソフトキーボードを常に非表示にする
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_member_register)

        //ツールバー
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back_green)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = resources.getString(R.string.member_register_bar_title)

        val registerButton = findViewById<Button>(R.id.member_register_action)
        registerButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Only a tap made while the flag is clear reaches onClickRegister, and that tap
                // sets the flag first.
                if (!checkClickFlg) {
                    checkClickFlg = true
                    onClickRegister(this@MemberRegisterActivity)
                }
            }
        })

        twitterButton = this.findViewById(R.id.bt_register_twitter) as TwitterLoginButton

        // Called after onActivityResult forwards a RECUESTCODE_TWITTER result to the button. The
        // progress dialog shown there is dismissed either in failure here or later by getBackend.
        twitterButton.callback = object : com.twitter.sdk.android.core.Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {

                // The Twitter token and secret are sent as the token and secret arguments of
                // getBackend.
                val authToken = result.data.getAuthToken()
                val token = authToken.token
                val secret = authToken.secret

                Timber.i("Twitter token received")
                getBackend("twitter",token,secret)

            }

            override fun failure(exception: TwitterException) {
                Timber.e("Twitter failure = " + exception.message)
                ComProgressDialog.dismissDialog()
            }
        }

        this.facebookButton = this.findViewById(R.id.bt_register_facebook) as LoginButton
        this.callbackManager = CallbackManager.Factory.create()
        // Facebook supplies only an access token, so getBackend is called with the provider name
        // facebook-app and no secret.
        this.facebookButton.registerCallback(this.callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                val token = loginResult.accessToken.token
                Timber.i("Facebook ログイン開始")
                getBackend("facebook-app",token,"")
            }

            override fun onCancel() {
                Timber.i("Facebook ログイン失敗")
                ComProgressDialog.dismissDialog()
            }

            override fun onError(exception: FacebookException) {
                Timber.e("facebook failure = " + exception.message)
                ComProgressDialog.dismissDialog()
            }
        })

        facebookButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fb, 0, 0, 0)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Timber.i("Member onActivityResult")
        // Results from Twitter and Facebook show the progress dialog before they are forwarded,
        // because the callbacks they trigger are what dismiss it.
        if (requestCode == RECUESTCODE_BASS) {
            finish()
        }else if (requestCode == RECUESTCODE_TWITTER) {
            // Pass the activity result to the login button.
            ComProgressDialog.showDialog(this@MemberRegisterActivity)
            Timber.i("RECUESTCODE_TWITTER onActivityResult")
            twitterButton.onActivityResult(requestCode, resultCode, data)
        }else if (requestCode == RECUESTCODE_FACEBOOK) {
            // Pass the activity result to the callback manager.
            ComProgressDialog.showDialog(this@MemberRegisterActivity)
            Timber.i("RECUESTCODE_FACEBOOK onActivityResult")
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * 会員登録ボタン処理
     *
     * @param context {@link Context}インスタンス
     */
    private fun onClickRegister(context: Context) {

        val usernameEditText:EditText = findViewById(R.id.et_member_register_username)
        val passwordEditText:EditText = findViewById(R.id.et_member_register_password)
        val passwordConfirmEditText:EditText = findViewById(R.id.et_member_register_password_confirm)

        val username = usernameEditText.text.toString()
        val password = passwordEditText.text.toString()
        val passwordConf = passwordConfirmEditText.text.toString()


        Timber.i("username::"+username)

        Timber.i("onClickRegister start")

        // The checks run in order and stop at the first failure: a username that is not an email
        // address, an empty password, a password shorter than six characters or containing
        // anything but ASCII letters and digits, and finally a confirmation that does not match.
        // For example, "abc12" fails the length rule and "abc123!" fails the pattern. Each failure
        // goes through showErrMessage, which clears checkClickFlg.
        if (!Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
            showErrMessage(context,getString(R.string.member_register_msg_username_invalid))
        } else if (StringUtils.isEmpty(password)) {
            showErrMessage(context,getString(R.string.member_register_msg_password_empty))
        } else if(password.length < 6 || !Pattern.compile("^[0-9a-zA-Z]+$").matcher(password).matches())  {
            showErrMessage(context,getString(R.string.member_register_msg_password_invalid))
        } else if (password != passwordConf) {
            showErrMessage(context,getString(R.string.member_register_msg_password_confirm_not_equal))
        } else {
            // Without a network, the flag is cleared here and no request is sent.
            if (!NetworkErrorDialog.checkNetwork(this)) {
                checkClickFlg = false
                NetworkErrorDialog.showErrorDialog(this, null)
            } else {
                ComProgressDialog.showDialog(this@MemberRegisterActivity)
                val apiClient = StressScanModel.getRestAdapter().create(StressScanApi::class.java)
                // Registration returns only an id. The token needed afterwards comes from login
                // using the same credentials, so the progress dialog stays open across both
                // requests.
                subscriptions.add(apiClient.memberRegister(
                        hashMapOf("username" to username, "password" to password))
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())

                        .subscribe(object : Observer<ResisterEntity> {

                            override fun onNext(response:ResisterEntity?) {
                                val id = response?.id
                                Timber.i("user id::" +id)
                                // A response without an id is treated as a failed registration.
                                // The dialog is closed and the flag cleared so the user can try
                                // again.
                                if (id != null) {
                                    //登録ユーザのid
                                    SharedPreferencesUtil.setMeId(context, id)
                                    login(context, username, password)
                                } else {
                                    Timber.e("token not found::")
                                    ComProgressDialog.dismissDialog()
                                    checkClickFlg = false
                                    showErrMessage(context, getString(R.string.member_register_msg_failed_to_register))
                                }
                            }

                            // The flag is not cleared here because login may still be running; its
                            // onCompleted or onError clears it.
                            override fun onCompleted() {
                                Timber.i("success::")
                            }

                            override fun onError(e: Throwable?) {
                                Timber.e("MemberRegisterActivity onClickRegister error = " + e?.message,e)
                                ComProgressDialog.dismissDialog()
                                //エラーダイアログ表示
                                checkClickFlg = false
                                showErrMessage(context, getString(R.string.member_register_msg_failed_to_register))
                            }
                        }))
            }
        }
    }

    /**
     * AUth Api
     *
     * @param context {@link Context}インスタンス
     * @param username ユーザID
     * @param password パスワード
     */
    fun login(context: Context, username: String, password: String) {

        // Exchanges the credentials just registered for a token through getToken. On success it
        // stores the token and the member flag, then opens BaseSettingActivity for a result, so
        // that when it returns this activity finishes.
        val apiClient = StressScanModel.getRestAdapter().create(StressScanApi::class.java)

        subscriptions.add(apiClient.getToken(
                hashMapOf("username" to username, "password" to password))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<TokenAuthEntity> {
                    override fun onNext(response:TokenAuthEntity?) {
                        val token = response?.token
                        // A missing token is reported with the same message as a failed
                        // registration.
                        if (token != null) {
                            SharedPreferencesUtil.setToken(context, token)
                            SharedPreferencesUtil.setMember(context, true)

                            ComProgressDialog.dismissDialog()
                            startActivityForResult(Intent(context, BaseSettingActivity::class.java),RECUESTCODE_BASS)
                        } else {
                            Timber.e("token not found::")
                            ComProgressDialog.dismissDialog()
                            showErrMessage(context, getString(R.string.member_register_msg_failed_to_register))
                        }
                    }

                    override fun onCompleted() {
                        Timber.i("success!")
                        // Re-enables the register button once the token request has finished.
                        checkClickFlg=false
                    }

                    override fun onError(e: Throwable?) {
                        Timber.e("MemberRegisterActivity login error = " + e?.message,e)
                        ComProgressDialog.dismissDialog()
                        checkClickFlg=false
                        showErrMessage(context, getString(R.string.member_register_msg_failed_to_register))
                    }
                }))
    }

    /**
     * エラーダイアログ表示
     *
     * @param context {@link Context}インスタンス
     * @param msg 表示するメッセージ
     */
    fun showErrMessage(context: Context, msg: String) {
        // Clearing the flag here means every error shown through this method leaves the register
        // button usable again.
        checkClickFlg = false
        AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(getString(android.R.string.ok), null)
                .show()
    }

    private fun getBackend(api: String,token: String, secret: String) {

        // Exchanges a Twitter or Facebook token for this app's own token through getBackendToken,
        // with api naming the provider. A new random device id is generated on each call.
        var devUid = UUID.randomUUID().toString()
        val apiClient = StressScanModel.getRestAdapter().create(StressScanApi::class.java)
        subscriptions.add(apiClient.getBackendToken(api,token,secret,devUid )
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<BackendRegisterEntity> {

                    override fun onNext(response:BackendRegisterEntity?) {
                        val userid = response?.id

                        // A response without a token throws here, before any preference is
                        // written.
                        var apitoken = response?.token?:throw TypeCastException("null cannot be cast to non-null type kotlin.String")
                        //SharedPreferences 初期化
                        SharedPreferencesUtil.setToken(getApplicationContext(), "")
                        SharedPreferencesUtil.setLastSync(getApplicationContext(), "")

                        SharedPreferencesUtil.setToken(getApplicationContext(), apitoken)
                        SharedPreferencesUtil.setMeId(getApplicationContext(), userid.toString())
                        SharedPreferencesUtil.setMember(getApplicationContext(), true)
                        ComProgressDialog.dismissDialog()
                        // Same exit as login: when BaseSettingActivity returns with
                        // RECUESTCODE_BASS, this activity finishes.
                        startActivityForResult(Intent(getApplicationContext(), BaseSettingActivity::class.java),RECUESTCODE_BASS)

                    }

                    override fun onCompleted() {
                        Timber.i("success!")

                    }

                    override fun onError(e: Throwable?) {
                        Timber.e("MemberRegisterActivity getBackend error = " + e?.message,e)
                        ComProgressDialog.dismissDialog()
                        // ダイアログはActivityのコンテキストで表示する
                        showErrMessage(this@MemberRegisterActivity, getString(R.string.login_msg_failed_to_login))
                    }
                }))
    }

    override fun onStart() {
        super.onStart()
        // Coming back to this screen, for example from an external login screen, re-enables the
        // register button.
        checkClickFlg = false
    }
}
