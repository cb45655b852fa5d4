/*
 * Tests the onboarding pager and anonymous sign-up. lastPage reaches the third page, once with
 * next and once with skip; there the next link is hidden. The sign-up test follows the whole
 * chain: account creation, then base settings, then history asked to start measuring.
 */
package com.dratefen.stressscan.view.activities

import android.support.v4.view.ViewPager
import android.view.View
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Onboarding pager and anonymous sign-up (J4). */
class StartActivityTest : AppTest() {

    private fun lastPage(): StartActivity {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val pager = start.findViewById<ViewPager>(R.id.wd_start_pager)
        start.findViewById<View>(R.id.tv_start_next).performClick()
        assertEquals(1, pager.currentItem)
        start.findViewById<View>(R.id.tv_start_skip).performClick()
        assertEquals(2, pager.currentItem)
        assertEquals(View.GONE, start.findViewById<View>(R.id.tv_start_next).visibility)
        return start
    }

    @Test
    fun anAnonymousSignUpGoesThroughBaseSettingsToHistoryAndMeasuring() {
        val start = lastPage()
        start.findViewById<View>(R.id.bt_start_anonymous_login).performClick()
        // Sign-up calls the server asynchronously, so the test waits for the started activity
        // before taking it.
        waitFor { shadowOf(start).peekNextStartedActivityForResult() != null }
        val opened = shadowOf(start).nextStartedActivityForResult
        assertEquals(BaseSettingActivity::class.java.name, opened.intent.component!!.className)
        val token = SharedPreferencesUtil.getToken(app)
        val me = JSONObject(call("GET", "/api/v1/me/", token = token))
        // The stored id must match the server's user field, and an anonymous account is not a
        // member.
        assertEquals(me.getString("user"), SharedPreferencesUtil.getMeId(app))
        assertTrue(me.getString("username").endsWith("@anonymous-user.example"))
        assertFalse(SharedPreferencesUtil.isMember(app))

        val settings = fillBaseSettings(opened.intent)
        waitFor { settings.isFinishing }
        // Returning the settings screen's result code to the start screen is what makes it open
        // history.
        shadowOf(start).receiveResult(opened.intent, shadowOf(settings).resultCode, null)
        val history = shadowOf(start).nextStartedActivity
        assertEquals(HistoryActivity::class.java.name, history.component!!.className)
        assertTrue(history.getBooleanExtra("INTENT_START_MEASURE", false))
    }

    @Test
    fun aRefusedOrOfflineSignUpShowsItsMessageAndTheButtonWorksAgain() {
        val start = lastPage()
        val anonymous = start.findViewById<View>(R.id.bt_start_anonymous_login)
        // Pointing the API base URL at an unknown path makes sign-up fail with the login-failed
        // message. Going offline afterwards gives the network error instead, which shows the
        // button responds again.
        System.setProperty("api.base.url", server.baseUrl() + "/elsewhere")
        anonymous.performClick()
        waitFor { dialogMessage() == start.getString(R.string.login_msg_failed_to_login) }
        networkOff()
        anonymous.performClick()
        assertEquals(start.getString(R.string.network_error), dialogMessage())
        // Neither failure starts a screen.
        assertNull(shadowOf(start).nextStartedActivityForResult)
    }

    @Test
    fun theLoginLinkOpensLogin() {
        val start = lastPage()
        start.findViewById<View>(R.id.tv_start_login).performClick()
        assertEquals(LoginActivity::class.java.name, nextScreen(start))
    }
}
