/*
 * Turns a custom-template native ad into a NativeAdViewModel by reading its named text and image
 * assets once. When an optional asset is missing or empty, it falls back to a default header, an
 * empty upper body or null HTML. Button handlers are closures. When invoked with a context, each
 * one reports the click to the ad, sends a tracking event, may add the user id to the URL, and
 * launches the intent from createNativeAdIntent.
 */
package com.dratefen.stressscan.model.entity

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri

import com.dratefen.stressscan.controller.utils.AdUtil
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.viewModel.NativeAdViewModel
import com.google.android.gms.ads.formats.NativeCustomTemplateAd

import java.io.Serializable

/**
 * Holds the ad's display values; button2Title can be set while button2Handler is null, so callers
 * must check the handler separately.
 */
class NativeAdEntity (
        override val stressLevel: Int,
        override val is_pr: Boolean,
        override val nativeAdHeader : String,
        override val headline: String,
        override val bodyUnderImage: String,
        override val htmlBodyUnderImage: String?,
        override val bodyAboveImage: String,
        override val htmlBodyAboveImage: String?,
        image: Drawable,
        override val button1Title: String,
        override val button2Title: String?,
        override val button1Handler : (Context) -> (Unit),
        override val button2Handler: ((Context) -> (Unit))?
) : NativeAdViewModel, Serializable {
    companion object {
        /**
         * http and https links open with ACTION_VIEW and tel: numbers open the dialer, which only
         * prefills the number. Any other string, the app's own scheme included, gets ACTION_VIEW
         * with the string as its data URI.
         */
        fun createNativeAdIntent(urlString: String): Intent {
            return when {
                urlString.startsWith("http://") || urlString.startsWith("https://") -> Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
                urlString.startsWith("tel:") -> Intent(Intent.ACTION_DIAL, Uri.parse(urlString))
                urlString.startsWith("stressscan:") -> Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
                else -> Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
            }
        }

        /**
         * Reads every asset at creation; only the button handlers touch the ad again, when
         * clicked. stressLevel is passed through unchanged.
         */
        fun createInstance(context: Context, ad: NativeCustomTemplateAd, stressLevel: Int) : NativeAdEntity {
            val creativeId = ad.getText("creative_id").toString()
            val headline = ad.getText("headline").toString()
            val image = ad.getImage("image").drawable
            val body = ad.getText("body").toString()
            val mainButtonTitle = ad.getText("button_1_text").toString()
            val mainButtonURL = ad.getText("button_1_url").toString()

            // The lambda's own context parameter shadows the one passed to createInstance, so the
            // user id lookup and startActivity use the context supplied at click time.
            val mainButtonHandler: (Context) -> (Unit) = {
                context: Context ->
                ad.performClick("button_1_text")
                EventTracker.sendEvent(EventTracker.Category.DFP_ad, "click", AdUtil.ADUNIT_NATIVEAD, mapOf("creative_id" to creativeId, "asset" to "button_1_text"))
                var url = mainButtonURL
                if(Regex("(present|user_interview)").containsMatchIn(creativeId)) {
                    // For creatives whose id contains present or user_interview, the user id is
                    // appended as a query, so a URL ending in /form becomes /form?uid=<id>, and
                    // /form?a=1 becomes /form?a=1&uid=<id>.
                    url += (if (url.contains("?")) "&" else "?") + "uid=${SharedPreferencesUtil.getMeId(context)}"
                }
                context.startActivity(createNativeAdIntent(url))
            }

            val subButtonTitle: String?
            val subButtonHandler: ((Context) -> Unit)? = if (ad.availableAssetNames.contains("button_2_text")) {
                subButtonTitle = ad.getText("button_2_text").toString()
                if (ad.availableAssetNames.contains("button_2_url")) {
                    // The semicolon ends this statement, so the lambda on the next line becomes
                    // the branch value instead of being parsed as a trailing lambda passed to
                    // toString.
                    val subButtonURL = ad.getText("button_2_url").toString();
                    { context: Context ->
                        ad.performClick("button_2_text")
                        EventTracker.sendEvent(EventTracker.Category.DFP_ad, "click", AdUtil.ADUNIT_NATIVEAD, mapOf("creative_id" to creativeId, "asset" to "button_2_text"))
                        var url = subButtonURL
                        // Same uid query rule as the main button.
                        if(Regex("(present|user_interview)").containsMatchIn(creativeId)) {
                            url += (if (url.contains("?")) "&" else "?") + "uid=${SharedPreferencesUtil.getMeId(context)}"
                        }
                        context.startActivity(createNativeAdIntent(url))
                    }
                } else {
                    null
                }
            } else {
                subButtonTitle = null
                null
            }

            var is_pr: Boolean
            // is_pr is true only when the asset text equals "1"; text such as "true" or "0", or a
            // missing asset, gives false.
            if (ad.availableAssetNames.contains("is_pr")) {
                is_pr = ad.getText("is_pr") == "1"
            } else {
                is_pr = false
            }

            // Default header, replaced only by a present, non-empty ad_header asset.
            var nativeAdHeader = "おすすめのストレス解消法"
            if (ad.availableAssetNames.contains("ad_header")) {
                val tempText = ad.getText("ad_header").toString()
                if (tempText != "") {
                    nativeAdHeader = tempText
                }
            }

            // The HTML bodies stay null unless their asset exists and is non-empty, so null marks
            // the absence of an HTML version.
            var htmlBodyUnderImage: String?
            htmlBodyUnderImage = null
            if (ad.availableAssetNames.contains("body_html")) {
                val tempText = ad.getText("body_html").toString()
                if (tempText != "") {
                    htmlBodyUnderImage = tempText
                }
            }

            var bodyAboveImage: String
            // Unlike the HTML fields, the upper plain body falls back to an empty string rather
            // than null.
            bodyAboveImage = ""
            if (ad.availableAssetNames.contains("body_2")) {
                val tempText = ad.getText("body_2").toString()
                if (tempText != "") {
                    bodyAboveImage = tempText
                }
            }

            var htmlBodyAboveImage: String?
            htmlBodyAboveImage = null
            if (ad.availableAssetNames.contains("body_2_html")) {
                val tempText = ad.getText("body_2_html").toString()
                if (tempText != "") {
                    htmlBodyAboveImage = tempText
                }
            }

            // The body asset goes into bodyUnderImage; this positional order must match the
            // constructor.
            return NativeAdEntity(stressLevel, is_pr, nativeAdHeader, headline, body, htmlBodyUnderImage, bodyAboveImage, htmlBodyAboveImage, image, mainButtonTitle, subButtonTitle, mainButtonHandler, subButtonHandler)
        }
    }

    /**
     * The image is a var, unlike the other properties, so it can be replaced after construction.
     */
    override var image = image
}
