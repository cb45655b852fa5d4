// Stands in for Twitter Kit's Fabric kit (com.twitter.sdk.android.Twitter): handed to Fabric.with
// with the app's consumer key and secret. Sign-in is not rebuilt: TwitterLoginButton hands out a
// local account's token instead, so the kit only keeps its configuration.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {
    private final TwitterAuthConfig authConfig;

    public Twitter(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
