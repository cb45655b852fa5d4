// Stands in for Google Mobile Ads' AdListener for the JVM run: the callback the AdLoader stand-in
// posts on the main looper when the local fill has no ad (onAdFailedToLoad).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
