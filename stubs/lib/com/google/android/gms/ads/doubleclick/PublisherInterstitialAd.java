// Stands in for Google Mobile Ads' PublisherInterstitialAd (DFP) for the JVM run: nothing is shown.
// loadAd logs the request (AdLog) and, posted on the main looper, becomes loaded and calls
// onAdLoaded when the ad unit is present in the local fill (AdFill), else onAdFailedToLoad(NO_FILL).
// show() on a loaded ad logs an impression (null template id), unloads, and posts onAdClosed.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLog;

public final class PublisherInterstitialAd {

    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        AdLog.request(adUnitId, request.getCustomTargeting());
        final boolean fill = AdFill.has(adUnitId);
        main.post(new Runnable() {
            @Override
            public void run() {
                loaded = fill;
                if (adListener == null) {
                    return;
                }
                if (fill) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
                }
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
        main.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}
