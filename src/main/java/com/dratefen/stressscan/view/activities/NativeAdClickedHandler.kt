/*
 * Ad click callback that logs only the clicked asset name at debug level and ignores the ad
 * itself.
 */
package com.dratefen.stressscan.view.activities

import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import timber.log.Timber

internal object NativeAdClickedHandler : Function2<NativeCustomTemplateAd, String, Unit> {
    override fun invoke(ad: NativeCustomTemplateAd, assetName: String) {
        Timber.d(assetName)
    }
}
