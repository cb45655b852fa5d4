/*
 * Runs the member sign-up screen, built like the sign-in screen but with a confirm-password field.
 * attemptRegister reads the three fields and validates them with a new SocialLoginManager before
 * asking it to register, passing four listeners built from the same input. The registering flag is
 * cleared in onStart and whenever validation fails, and static accessors let other classes set and
 * read it. onCreate wires the Twitter and Facebook buttons, and onActivityResult either finishes
 * the screen on the login code or forwards results to the matching SDK.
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

public final class MemberRegisterActivity extends BaseActivity {
	/**
	 * Only setRegistering can make this true. It starts false and is reset to false by onStart and
	 * by any attempt that fails validation.
	 */
	private boolean registering;
	/**
	 * Created in onCreate just before the Facebook callback is registered on it, and used by
	 * onActivityResult to pass Facebook results back to that callback.
	 */
	private CallbackManager callbackManager;

	private final void attemptRegister(Context context) {
		EditText etUsername = (EditText)this.findCachedView(ViewIds.et_member_register_username);
		String username = etUsername.getText().toString();
		EditText etPassword = (EditText)this.findCachedView(ViewIds.et_member_register_password);
		String password = etPassword.getText().toString();
		EditText etPasswordConfirm = (EditText)this.findCachedView(ViewIds.et_member_register_password_confirm);
		String passwordConfirm = etPasswordConfirm.getText().toString();
		final SocialLoginManager manager = new SocialLoginManager(this);
		// Only input accepted by isValidRegister is sent. passwordConfirm goes only to the
		// listeners.
		if(manager.isValidRegister(username, password, passwordConfirm)) {
			// The first, second and fourth listeners each receive the username, both passwords and
			// the context, and the third is the no-op instance. On this path registering is left
			// as it was.
			manager.registerUserWithCallbacks(username, password, new RegisterResultListener(this, username, password, passwordConfirm, context), new RegisterCallback(manager, this, username, password, passwordConfirm, context), RegisterNoOpCallback.INSTANCE, new RegisterErrorListener(this, username, password, passwordConfirm, context));
		} else {
			this.registering = false;
		}

	}

	/**
	 * The static entries give listeners outside this class a way into the private attemptRegister
	 * and requestLogin.
	 */
	public static final void startRegister(MemberRegisterActivity activity, Context context) {
		activity.attemptRegister(context);
	}

	public static final void registerWith(MemberRegisterActivity activity, String username, String password, String type) {
		activity.requestLogin(username, password, type);
	}

	public static final void setRegistering(MemberRegisterActivity activity, boolean registering) {
		activity.registering = registering;
	}

	/**
	 * Unlike attemptRegister, this runs no validation and reports to a MemberRegisterListener
	 * instead of the register listeners.
	 */
	private final void requestLogin(String username, String password, String type) {
		SocialLoginManager manager = new SocialLoginManager(this);
		manager.login(username, password, type, new MemberRegisterListener(this));
	}

	public static final boolean isRegistering(MemberRegisterActivity activity) {
		return activity.registering;
	}

	private HashMap viewCache;

	/**
	 * This is the same lazy per-id view cache as the sign-in screen. An id whose lookup returned
	 * null is looked up again on each call.
	 */
	public View findCachedView(int viewId) {
		if(viewCache == null) {
			this.viewCache = (new HashMap());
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
		DebugLog.log("Member onActivityResult");
		// Only the login request code finishes this screen. Unlike the sign-in screen, the result
		// code falls through to the SDK checks below.
		if(requestCode == SocialLoginManager.RequestCode.getLoginCode()) {
			finish();
		} else if(requestCode == SocialLoginManager.RequestCode.getTwitterCode()) {
			ActivityTracker.instance.trackActivity(this);
			DebugLog.log("RECUESTCODE_TWITTER onActivityResult");
			((TwitterLoginButton)this.findCachedView(ViewIds.bt_register_twitter)).onActivityResult(requestCode, resultCode, data);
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
		this.setContentView(R.layout.activity_member_register);
		Toolbar toolbar = (Toolbar)this.findCachedView(ViewIds.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_back_green);
		toolbar = (Toolbar)this.findCachedView(ViewIds.toolbar);
		toolbar.setTitle(toolbar.getResources().getString(R.string.member_register_bar_title));
		Toolbar navToolbar = (Toolbar)this.findCachedView(ViewIds.toolbar);
		MemberBackListener backListener = new MemberBackListener(this);
		navToolbar.setNavigationOnClickListener(backListener);
		Button registerAction = (Button)this.findCachedView(ViewIds.member_register_action);
		MemberRegisterClickListener clickListener = new MemberRegisterClickListener(this);
		registerAction.setOnClickListener(clickListener);
		final SocialLoginManager manager = new SocialLoginManager(this);
		TwitterLoginButton twLogin = (TwitterLoginButton)this.findCachedView(ViewIds.bt_register_twitter);
		MemberTwitterCallback twitterCallback = new MemberTwitterCallback(this);
		twLogin.setCallback(manager.createTwitterCallback(twitterCallback));
		this.callbackManager = CallbackManager.Factory.create();
		LoginButton fbLogin = (LoginButton)this.findCachedView(ViewIds.bt_register_facebook);
		MemberFacebookCallback facebookCallback = new MemberFacebookCallback(this);
		fbLogin.registerCallback(this.callbackManager, manager.createFacebookCallback(facebookCallback));
		LoginButton fbButton = (LoginButton)this.findCachedView(ViewIds.bt_register_facebook);
		fbButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fb, 0, 0, 0);
	}

	/**
	 * This runs on every start, including a return from another activity, so a true value left
	 * over from an earlier attempt does not survive.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.registering = false;
	}
}
