/*
 * Runs the sign-in screen. onCreate wires the toolbar, the email login button, the register link
 * and the Twitter and Facebook buttons, each to a listener built around this activity.
 * attemptLogin reads the two text fields and sends them to a fresh SocialLoginManager only after
 * that manager validates them. The static login entry lets other classes start a typed login
 * through requestLogin. onActivityResult either closes the screen or hands the result to the
 * matching social SDK.
 */
package com.dratefen.stressscan.application.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dratefen.stressscan.R;
import com.dratefen.stressscan.application.BaseActivity;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.HashMap;

import common.app.core.ViewIds;
import common.app.core.login.SocialLoginManager;
import common.app.core.util.ActivityTracker;
import tools.log.DebugLog;

public final class LoginActivity extends BaseActivity {
  /**
   * Created in onCreate, and the Facebook button's callback is registered on it there, so it must
   * exist before onActivityResult forwards any Facebook result to it.
   */
  private CallbackManager callbackManager;

  /**
   * Static bridge to the private requestLogin; each call builds a new SocialLoginManager that
   * reports to a LoginResultListener holding this activity.
   */
  public static final void login(LoginActivity activity, String user, String pass, String type) {
    activity.requestLogin(user, pass, type);
  }

  private final void requestLogin(String user, String pass, String type) {
    SocialLoginManager manager = new SocialLoginManager(this);
    manager.login(user, pass, type, new LoginResultListener(this));
  }
  /**
   * Nothing is sent when isValidLogin rejects the fields. Otherwise the manager gets a
   * LoginCallback carrying the typed credentials and context, plus LoginNoOpCallback.INSTANCE as
   * its second callback.
   */
  public final void attemptLogin(Context context) {
    EditText etUsername = (EditText)findCachedView(ViewIds.et_login_username);
    String username = etUsername.getText().toString();
    EditText etPassword = (EditText)findCachedView(ViewIds.et_login_password);
    String password = etPassword.getText().toString();
    SocialLoginManager manager = new SocialLoginManager(this);
    if (manager.isValidLogin(username, password)) {
      manager.loginWithEmail(username, password, false,
          new LoginCallback(manager, this, username, password, context), LoginNoOpCallback.INSTANCE);
    }
  }

  private HashMap viewCache;
  /**
   * The map is created on first use and remembers findViewById per id. A null lookup is stored but
   * still misses on the next get, so a missing view is searched for again on every call.
   */
  public View findCachedView(int viewId) {
    if(viewCache == null) {
      viewCache = new HashMap();
    }
    View view = (View)viewCache.get(Integer.valueOf(viewId));
    if(view == null) {
      view = this.findViewById(viewId);
      viewCache.put(Integer.valueOf(viewId), view);
    }
    return view;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    DebugLog.log("login onActivityResult: code=" + requestCode);
    // Both the result and the login request codes end this screen. The specific Facebook code is
    // tested before the generic FacebookSdk check, and both branches forward to the same
    // CallbackManager.
    if(requestCode == SocialLoginManager.RequestCode.getResultCode() || requestCode == SocialLoginManager.RequestCode.getLoginCode()) {
        finish();
    } else if(requestCode == SocialLoginManager.RequestCode.getTwitterCode()) {
        ActivityTracker.instance.trackActivity(this);
        DebugLog.log("RECUESTCODE_TWITTER onActivityResult");
        ((TwitterLoginButton)this.findCachedView(ViewIds.bt_login_twitter)).onActivityResult(requestCode, resultCode, data);
    } else if(requestCode == SocialLoginManager.RequestCode.getFacebookCode()) {
        ActivityTracker.instance.trackActivity(this);
        DebugLog.log("RECUESTCODE_FACEBOOK onActivityResult");
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    } else if(FacebookSdk.isFacebookRequestCode(requestCode)) {
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    this.setContentView(R.layout.activity_login);
    Toolbar toolbar = (Toolbar)this.findCachedView(ViewIds.toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_back_green);
    toolbar = (Toolbar)this.findCachedView(ViewIds.toolbar);
    toolbar.setTitle(toolbar.getResources().getString(R.string.login_bar_title));
    ((Toolbar)this.findCachedView(ViewIds.toolbar)).setNavigationOnClickListener(new LoginBackListener(this));
    Button loginAction = (Button)this.findCachedView(ViewIds.bt_login_action);
    loginAction.setOnClickListener(new LoginClickListener(this));
    TextView registerLink = (TextView)this.findCachedView(ViewIds.bt_login_register);
    registerLink.setOnClickListener(new RegisterOpenListener(this));
    final SocialLoginManager manager = new SocialLoginManager(this);
    TwitterLoginButton twLogin = (TwitterLoginButton)this.findCachedView(ViewIds.bt_login_twitter);
    twLogin.setCallback(manager.createTwitterCallback(new LoginTwitterCallback(this)));
    this.callbackManager = CallbackManager.Factory.create();
    LoginButton fbLogin = (LoginButton)this.findCachedView(ViewIds.bt_login_facebook);
    fbLogin.registerCallback(this.callbackManager, manager.createFacebookCallback(new LoginFacebookCallback(this)));
    LoginButton fbButton = (LoginButton)this.findCachedView(ViewIds.bt_login_facebook);
    fbButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fb, 0, 0, 0);
  }
}
