package com.dratefen.stressscan.view.activities

import android.view.View
import android.webkit.WebView
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The about and FAQ pages from the settings rows (J31). */
class WebViewActivityTest : AppTest() {

    private fun open(row: Int): WebViewActivity {
        signIn()
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(row).performClick()
        return Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
    }

    private fun WebViewActivity.page() = shadowOf(findViewById<WebView>(R.id.wb_about_app_contents)).lastLoadedUrl

    @Test
    fun theAboutRowLoadsTheAboutPage() {
        val about = open(R.id.tv_setting_about_app)
        assertEquals("About this app", about.supportActionBar!!.title)
        assertEquals("file:///android_asset/about.html", about.page())
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    fun theFaqRowLoadsTheFaqPageInJapan() {
        assertEquals("file:///android_asset/faq.html", open(R.id.tv_setting_faq).page())
    }
}
