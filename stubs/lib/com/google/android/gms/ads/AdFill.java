// Part of the Google Mobile Ads stand-in for the JVM run (no such class in the real SDK): the ads
// the stand-in serves, read from a small local JSON file instead of an ad server.
//
// File: the system property "stub.ads.file", else stubs/lib/ad-fill.json relative to the working
// directory (Maven runs from the project root). No file means no fill for any request.
//
// Format: { "<ad unit id>": { "<template id>": { "text":  { "<asset>": "<text>", ... },
//                                                "image": { "<asset>": { "color": "#RRGGBB",
//                                                                        "width": 96, "height": 96 } } } } }
// An image asset is served as a solid-colour drawable of that size. An ad unit present with no
// templates (e.g. "/stressscan/interstitial": {}) fills an interstitial. Keys that are no ad unit
// id the app asks for (such as "_about") are never looked up.
package com.google.android.gms.ads;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class AdFill {

    private AdFill() {
    }

    /** The assets of templateId under adUnitId, or null where none is set. */
    public static JSONObject find(String adUnitId, String templateId) {
        JSONObject unit = load().optJSONObject(adUnitId);
        return unit == null ? null : unit.optJSONObject(templateId);
    }

    /** Whether adUnitId is present at all (interstitial fill). */
    public static boolean has(String adUnitId) {
        return load().optJSONObject(adUnitId) != null;
    }

    private static synchronized JSONObject load() {
        try {
            File file = new File(System.getProperty("stub.ads.file", "stubs/lib/ad-fill.json"));
            if (!file.isFile()) {
                return new JSONObject();
            }
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("ad fill file cannot be read", e);
        }
    }
}
