/*
 * Each test taps a settings row as a user would, builds whatever activity that row starts, and
 * checks the start of the text it shows.
 */
package com.dratefen.stressscan.view.activities

import android.view.View
import android.widget.TextView
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The terms of use (J29) and the privacy policy (J30), opened from their settings rows. */
class TermActivityTest : AppTest() {

    private fun open(row: Int): android.app.Activity {
        signIn()
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(row).performClick()
        val intent = shadowOf(settings).nextStartedActivity
        // The class comes from the started intent's component, so the tests follow the row's
        // intent instead of naming the activity; the !! fails if the intent has no component.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().get()
    }

    @Test
    fun theTermsShowTheirText() {
        val text = open(R.id.tv_setting_term).findViewById<TextView>(R.id.tv_term_text).text.toString()
        assertTrue(text.startsWith("StressScan Terms of Use"))
    }

    @Test
    fun thePrivacyPolicyShowsItsText() {
        val text = open(R.id.tv_setting_privacy).findViewById<TextView>(R.id.tv_privacy_text).text.toString()
        assertTrue(text.startsWith("StressScan Privacy Policy"))
    }
}
