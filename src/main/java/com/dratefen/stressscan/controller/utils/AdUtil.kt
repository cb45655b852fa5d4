/*
 * Holds ad unit paths and custom template names, and keeps at most one interstitial.
 * prepareInterstitial creates one and starts its load, isInterstitialReady reports whether loading
 * has finished, and showInterstitial shows it and drops the reference, so prepareInterstitial must
 * run again before the next show.
 */
package com.dratefen.stressscan.controller.utils

import android.app.Activity

import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd

object AdUtil {
    // 広告ユニット
    const val ADUNIT_NATIVEAD = "/stressscan/native"
    const val ADUNIT_VIDEO = "/stressscan/video"
    const val ADUNIT_ADVICE = "/stressscan/advice"
    const val ADUNIT_INTERSTITIAL = "/stressscan/interstitial"

    // カスタムテンプレート
    const val ADTEMPLATE_NATIVEAD = "native_template"
    const val ADTEMPLATE_VIDEO = "video_template"
    const val ADTEMPLATE_ADVICE = "advice_template"

    private var mInterstitialAd: PublisherInterstitialAd? = null

    /**
     * Loads the interstitial shown when the result screen closes.
     */
    fun prepareInterstitial(activity: Activity) {
        val ad = PublisherInterstitialAd(activity)
        ad.adUnitId = ADUNIT_INTERSTITIAL
        ad.loadAd(PublisherAdRequest.Builder().build())
        mInterstitialAd = ad
    }

    /**
     * Gives false both when nothing has been prepared and while the load is still running.
     */
    fun isInterstitialReady(): Boolean = mInterstitialAd?.isLoaded ?: false

    fun showInterstitial() {
        mInterstitialAd?.show()
        // Cleared after showing, so the same ad is never shown twice and isInterstitialReady then
        // gives false.
        mInterstitialAd = null
    }
}
