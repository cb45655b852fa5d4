// Part of the Google Mobile Ads stand-in for the JVM run (no such class in the real SDK): keeps,
// for a run to read, every ad request with its custom targeting, every impression and every click.
// An interstitial shown is kept as an impression with a null template id.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class AdLog {

    public static final class Request {
        public final String adUnitId;
        /** Key -> String or List<String> (null where the app passed null). */
        public final Map<String, Object> targeting;

        Request(String adUnitId, Map<String, Object> targeting) {
            this.adUnitId = adUnitId;
            this.targeting = targeting;
        }
    }

    public static final class Event {
        public final String adUnitId;
        public final String templateId;
        /** The clicked asset; null for impressions. */
        public final String assetName;

        Event(String adUnitId, String templateId, String assetName) {
            this.adUnitId = adUnitId;
            this.templateId = templateId;
            this.assetName = assetName;
        }
    }

    private static final List<Request> requests = new ArrayList<>();
    private static final List<Event> impressions = new ArrayList<>();
    private static final List<Event> clicks = new ArrayList<>();

    private AdLog() {
    }

    public static synchronized void request(String adUnitId, Map<String, Object> targeting) {
        requests.add(new Request(adUnitId, targeting));
    }

    public static synchronized void impression(String adUnitId, String templateId) {
        impressions.add(new Event(adUnitId, templateId, null));
    }

    public static synchronized void click(String adUnitId, String templateId, String assetName) {
        clicks.add(new Event(adUnitId, templateId, assetName));
    }

    public static synchronized List<Request> requests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    public static synchronized List<Event> impressions() {
        return Collections.unmodifiableList(new ArrayList<>(impressions));
    }

    public static synchronized List<Event> clicks() {
        return Collections.unmodifiableList(new ArrayList<>(clicks));
    }

    public static synchronized void clear() {
        requests.clear();
        impressions.clear();
        clicks.clear();
    }
}
