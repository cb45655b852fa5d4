// Stands in for Google Mobile Ads' AdLoader (DFP custom-template ads) for the JVM run: loadAd logs
// the request (AdLog), looks the ad unit and the registered template ids up in the local fill
// (AdFill) and posts, on the main looper, the template's loaded-listener with a
// NativeCustomTemplateAd built from those assets, or onAdFailedToLoad(ERROR_CODE_NO_FILL).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves custom-template ads from the local fill instead of an ad server. loadAd records the
 * request in AdLog, then checks each registered template in the order the Builder added them. The
 * first one with assets is posted to its loaded-listener on the main looper. If none has assets,
 * the AdListener, if one is set, is posted ERROR_CODE_NO_FILL.
 */
public class AdLoader {

    private final String adUnitId;
    private final List<Template> templates;
    private final AdListener adListener;

    private AdLoader(String adUnitId, List<Template> templates, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.templates = templates;
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        AdLog.request(adUnitId, request.getCustomTargeting());
        Handler main = new Handler(Looper.getMainLooper());
        for (final Template template : templates) {
            JSONObject assets = AdFill.find(adUnitId, template.templateId);
            if (assets != null) {
                final NativeCustomTemplateAd ad = createAd(template, assets);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        template.loadedListener.onCustomTemplateAdLoaded(ad);
                    }
                });
                return;
            }
        }
        if (adListener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
                }
            });
        }
    }

    private NativeCustomTemplateAd createAd(Template template, JSONObject assets) {
        Map<String, String> texts = new LinkedHashMap<>();
        JSONObject text = assets.optJSONObject("text");
        if (text != null) {
            for (Iterator<String> names = text.keys(); names.hasNext(); ) {
                String name = names.next();
                texts.put(name, text.optString(name));
            }
        }
        Map<String, NativeAd.Image> images = new LinkedHashMap<>();
        JSONObject image = assets.optJSONObject("image");
        if (image != null) {
            for (Iterator<String> names = image.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject spec = image.optJSONObject(name);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(Color.parseColor(spec.optString("color", "#CCCCCC")));
                drawable.setSize(spec.optInt("width", 1), spec.optInt("height", 1));
                images.put(name, new NativeAd.Image(drawable));
            }
        }
        return new NativeCustomTemplateAd(adUnitId, template.templateId, texts, images, template.clickListener);
    }

    private static final class Template {
        final String templateId;
        final NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener;
        final NativeCustomTemplateAd.OnCustomClickListener clickListener;

        Template(String templateId, NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener,
                 NativeCustomTemplateAd.OnCustomClickListener clickListener) {
            this.templateId = templateId;
            this.loadedListener = loadedListener;
            this.clickListener = clickListener;
        }
    }

    public static class Builder {

        private final String adUnitId;
        private final List<Template> templates = new ArrayList<>();
        private AdListener adListener;

        /**
         * The context is ignored in this stub, unlike the SDK, whose loader needs it to request
         * ads.
         */
        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forCustomTemplateAd(String templateId,
                                           NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener,
                                           NativeCustomTemplateAd.OnCustomClickListener clickListener) {
            templates.add(new Template(templateId, loadedListener, clickListener));
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId, new ArrayList<>(templates), adListener);
        }
    }
}
