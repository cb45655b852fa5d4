// Stands in for Crashlytics (com.crashlytics.android.Crashlytics): keeps the user identifier, the
// custom keys and the logged exceptions in memory (getUserIdentifier, getKeys, getLoggedExceptions)
// and writes a log line for each. Nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    private static volatile String userIdentifier;
    private static final Map<String, String> keys = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private static final List<Throwable> loggedExceptions = Collections.synchronizedList(new ArrayList<Throwable>());

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i(TAG, "user identifier: " + identifier);
    }

    public static void setInt(String key, int value) {
        keys.put(key, String.valueOf(value));
    }

    public static void setString(String key, String value) {
        keys.put(key, value);
    }

    public static void logException(Throwable throwable) {
        loggedExceptions.add(throwable);
        Log.i(TAG, "non-fatal: " + throwable);
    }

    public static String getUserIdentifier() {
        return userIdentifier;
    }

    public static Map<String, String> getKeys() {
        synchronized (keys) {
            return new LinkedHashMap<>(keys);
        }
    }

    public static List<Throwable> getLoggedExceptions() {
        synchronized (loggedExceptions) {
            return new ArrayList<>(loggedExceptions);
        }
    }
}
