// Stands in for a Google Analytics tracker (com.google.android.gms.analytics.Tracker), made from an
// XML configuration id. The app sends no hits through it.
package com.google.android.gms.analytics;

public class Tracker {

    Tracker(int configResId) {
    }
}
