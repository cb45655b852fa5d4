/*
 * Adapts a Kotlin function into the ad SDK's custom-click listener, passing each clicked ad and
 * its asset name straight to that function.
 */
package com.dratefen.stressscan.view.activities

import com.google.android.gms.ads.formats.NativeCustomTemplateAd

class MeasureCustomClickListener(private val function: (ad: NativeCustomTemplateAd, assetName: String) -> Unit
) : NativeCustomTemplateAd.OnCustomClickListener {
    override fun onCustomClick(ad: NativeCustomTemplateAd, assetName: String) {
        function(ad, assetName)
    }
}
