// Stands in for Google Mobile Ads' NativeCustomTemplateAd (DFP custom-template ad) for the JVM run:
// the assets the AdLoader stand-in read from the local fill (AdFill). getText/getImage return null
// for an asset that is not set. performClick logs the click in AdLog and calls the click listener
// registered with the loader; recordImpression logs an impression in AdLog.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class NativeCustomTemplateAd {

    public interface OnCustomTemplateAdLoadedListener {
        void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
    }

    public interface OnCustomClickListener {
        void onCustomClick(NativeCustomTemplateAd ad, String assetName);
    }

    private final String adUnitId;
    private final String templateId;
    private final Map<String, String> texts;
    private final Map<String, NativeAd.Image> images;
    private final OnCustomClickListener clickListener;

    public NativeCustomTemplateAd(String adUnitId, String templateId, Map<String, String> texts,
                                  Map<String, NativeAd.Image> images, OnCustomClickListener clickListener) {
        this.adUnitId = adUnitId;
        this.templateId = templateId;
        this.texts = texts;
        this.images = images;
        this.clickListener = clickListener;
    }

    public CharSequence getText(String assetName) {
        return texts.get(assetName);
    }

    public NativeAd.Image getImage(String assetName) {
        return images.get(assetName);
    }

    public List<String> getAvailableAssetNames() {
        List<String> names = new ArrayList<>(texts.keySet());
        names.addAll(images.keySet());
        return names;
    }

    public void performClick(String assetName) {
        AdLog.click(adUnitId, templateId, assetName);
        if (clickListener != null) {
            clickListener.onCustomClick(this, assetName);
        }
    }

    public void recordImpression() {
        AdLog.impression(adUnitId, templateId);
    }
}
