// Stands in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig). There
// is no remote side: the values are the defaults read by setDefaults(xmlResId) from the app's XML
// resource (<defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>) through the
// running Application's resources; fetch completes at once, successfully, with nothing new, and
// getString returns the default for the key ("" when there is none).
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values come only from setDefaults, and later calls overwrite matching keys in one shared map.
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new ConcurrentHashMap<>();
    private volatile FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.configSettings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(configSettings);
    }

    public void setDefaults(int resourceId) {
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
        try {
            String key = null;
            String value = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value == null ? "" : value);
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot read remote config defaults " + resourceId, e);
        } finally {
            parser.close();
        }
    }

    /**
     * Returns a successful Task at once and ignores the expiry, where the real library may contact
     * the server.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<>(true);
    }

    /**
     * Always true here, while the real call gives false when no fetched values await activation.
     */
    public boolean activateFetched() {
        return true;
    }

    public String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }
}
