/*
 * Builds the settings screen under a Japanese locale and clicks its inquiry row. It then unwraps
 * the chooser that the click starts and checks the mail inside it: type, recipient, subject and
 * body.
 */
package com.dratefen.stressscan.controller.utils

import android.content.Intent
import android.os.Build
import android.util.Base64
import android.view.View
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.view.activities.SettingActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The support mail from the settings' inquiry row (J32), with its template filled in. */
class MailUtilTest : AppTest() {

    @Test
    @Config(qualifiers = "ja-rJP")
    fun theInquiryRowOffersTheFilledInSupportMail() {
        signIn()
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.tv_setting_inquiry).performClick()
        // The click starts a chooser, not the mail itself; the mail travels inside the chooser as
        // EXTRA_INTENT.
        val chooser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals("message/rfc822", mail.type)
        assertArrayEquals(arrayOf("support@mailer.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(app.getString(R.string.setting_asset_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)
        // The stored id is Base64-encoded with DEFAULT flags, which end the output with a newline,
        // so the body is checked with contains rather than by exact lines.
        val id = Base64.encodeToString(SharedPreferencesUtil.getMeId(app).toByteArray(), Base64.DEFAULT)
        assertTrue(body.contains("User ID: $id"))
        assertTrue(body.contains("OS version: Android ${Build.VERSION.RELEASE}\nDevice: ${Build.MODEL}\nApp version: 1.0"))
        // No underscore may remain anywhere in the body; the test takes this as the sign that
        // every template field was filled.
        assertFalse(body.contains("_"))
    }
}
