// Stands in for Twitter Kit's OAuth token (com.twitter.sdk.android.core.TwitterAuthToken): a token
// and its secret.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    private final String token;
    private final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }
}
