// Stands in for Crashlytics (com.crashlytics.android.Crashlytics): writes a log line for the user
// identifier, each custom key and each logged exception. Nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier: " + identifier);
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public static void logException(Throwable throwable) {
        Log.i(TAG, "non-fatal: " + throwable);
    }
}
