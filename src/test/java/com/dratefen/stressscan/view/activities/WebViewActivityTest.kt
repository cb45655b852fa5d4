/*
 * Tests of WebViewActivity opened from the settings rows, read through the WebView shadow: the URL
 * it was last asked to load and the client it was given. failLoad() reports a host-lookup error
 * straight to that client, so each test chooses whether the failure is the page itself or a
 * resource on it.
 */
package com.dratefen.stressscan.view.activities

import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Tells [web]'s client that loading [url] failed, as the page itself or as one of its resources. */
fun failLoad(web: WebView, url: String, mainFrame: Boolean) {
    // Only the URL and the main-frame flag vary; the rest is a plain GET with no gesture, redirect
    // or headers.
    val request = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }
    // Calls the three-argument onReceivedError on the client the activity set, as the WebView
    // would for a failed request.
    shadowOf(web).webViewClient.onReceivedError(web, request, error)
}

/** The about and FAQ pages from the settings rows (J31). */
class WebViewActivityTest : AppTest() {

    private fun open(row: Int): WebViewActivity {
        signIn()
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(row).performClick()
        return Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
    }

    /**
     * The last URL given to loadUrl, or null if the WebView was never asked to load one.
     */
    private fun WebViewActivity.page() = shadowOf(findViewById<WebView>(R.id.wb_about_app_contents)).lastLoadedUrl

    @Test
    fun theAboutRowLoadsTheAboutPage() {
        val about = open(R.id.tv_setting_about_app)
        assertEquals("About this app", about.supportActionBar!!.title)
        assertEquals("file:///android_asset/about.html", about.page())
    }

    @Test
    fun aFailedImageKeepsThePageAndAFailedPageShowsTheErrorDialogWhoseOkCloses() {
        val about = open(R.id.tv_setting_about_app)
        val web = about.findViewById<WebView>(R.id.wb_about_app_contents)
        // A failed image is a sub-resource, so no error dialog may appear; the same error for the
        // page's own URL must bring the dialog up.
        failLoad(web, "file:///android_asset/missing.png", mainFrame = false)
        assertNotEquals(app.getString(R.string.network_error), dialogMessage())
        failLoad(web, about.page()!!, mainFrame = true)
        assertEquals(app.getString(R.string.network_error), dialogMessage())
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(about.isFinishing)
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    fun theFaqRowLoadsTheFaqPageInJapan() {
        assertEquals("file:///android_asset/faq.html", open(R.id.tv_setting_faq).page())
    }
}
