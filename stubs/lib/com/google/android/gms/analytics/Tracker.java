// Stands in for a Google Analytics tracker (com.google.android.gms.analytics.Tracker): keeps the id
// of the XML configuration it was made from (getConfigResId). The app sends no hits through it.
package com.google.android.gms.analytics;

public class Tracker {
    private final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public int getConfigResId() {
        return configResId;
    }
}
