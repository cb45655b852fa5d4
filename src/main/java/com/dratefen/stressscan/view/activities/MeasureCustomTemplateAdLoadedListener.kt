/*
 * Wraps a Kotlin function as the ad SDK's custom-template loaded listener, handing every loaded ad
 * directly to it.
 */
package com.dratefen.stressscan.view.activities

import com.google.android.gms.ads.formats.NativeCustomTemplateAd

class MeasureCustomTemplateAdLoadedListener(private val function: (ad: NativeCustomTemplateAd) -> Unit
) : NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener {
    override fun onCustomTemplateAdLoaded(ad: NativeCustomTemplateAd) {
        function(ad)
    }
}
