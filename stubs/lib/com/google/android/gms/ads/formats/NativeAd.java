// Stands in for Google Mobile Ads' NativeAd for the JVM run: only its Image, an image asset of a
// custom-template ad served by the AdLoader stand-in (a solid-colour drawable).
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public static class Image {

        private final Drawable drawable;

        public Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
