// Stands in for Google Mobile Ads' AdListener for the JVM run: the callbacks the AdLoader and
// PublisherInterstitialAd stand-ins post on the main looper (no fill -> onAdFailedToLoad).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
