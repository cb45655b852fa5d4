// Stands in for the Facebook login button (com.facebook.login.widget.LoginButton). Facebook sign-in
// is not rebuilt: a click hands the registered callback a LoginResult for a LOCAL account, whose
// access token is generated once per device and kept in SharedPreferences ("facebook_local_account"),
// so the same account signs in again. Through the CallbackManager given to registerCallback, a
// result for FacebookSdk's request code does the same with RESULT_OK and reports onCancel otherwise.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;

import java.security.SecureRandom;

public class LoginButton extends Button {
    private static final String PREFS = "facebook_local_account";

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onSuccess(localResult());
                }
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        callbackManager.registerHandler(FacebookSdk.getCallbackRequestCodeOffset(), new CallbackManager.Handler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(localResult());
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    private LoginResult localResult() {
        SharedPreferences prefs = getContext().getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(String.format("%02x", x));
            }
            token = sb.toString();
            prefs.edit().putString("token", token).commit();
        }
        return new LoginResult(new AccessToken(token));
    }
}
