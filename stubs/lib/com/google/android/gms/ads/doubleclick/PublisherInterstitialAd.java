// Stands in for Google Mobile Ads' PublisherInterstitialAd (DFP) for the JVM run: nothing is shown.
// loadAd logs the request (AdLog) and, posted on the main looper, becomes loaded when the ad unit
// is present in the local fill (AdFill). show() on a loaded ad logs an impression (null template
// id) and unloads.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.AdLog;

public final class PublisherInterstitialAd {

    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private boolean loaded;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd(PublisherAdRequest request) {
        AdLog.request(adUnitId, request.getCustomTargeting());
        final boolean fill = AdFill.has(adUnitId);
        main.post(new Runnable() {
            @Override
            public void run() {
                loaded = fill;
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdLog.impression(adUnitId, null);
    }
}
