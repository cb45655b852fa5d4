// Stands in for Twitter Kit's login button (com.twitter.sdk.android.core.identity.TwitterLoginButton).
// Twitter sign-in is not rebuilt: a click hands the registered callback the session of a LOCAL
// account, whose token and secret are generated once per device and kept in SharedPreferences
// ("twitter_local_account"), so the same account signs in again. onActivityResult does the same for
// the login request code (140) with RESULT_OK, and reports a failure for any other result code.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.security.SecureRandom;

public class TwitterLoginButton extends Button {
    private static final int REQUEST_CODE = 140;
    private static final String PREFS = "twitter_local_account";

    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.success(new Result<>(localSession()));
                }
            }
        });
    }

    public Callback<TwitterSession> getCallback() {
        return callback;
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            callback.success(new Result<>(localSession()));
        } else {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        }
    }

    private TwitterSession localSession() {
        SharedPreferences prefs = getContext().getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        String secret = prefs.getString("secret", null);
        if (token == null || secret == null) {
            token = randomHex(20);
            secret = randomHex(20);
            prefs.edit().putString("token", token).putString("secret", secret).commit();
        }
        return new TwitterSession(new TwitterAuthToken(token, secret));
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
