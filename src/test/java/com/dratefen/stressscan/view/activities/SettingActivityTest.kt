/*
 * Checks the settings screen's rows, the login button shown to non-members, and the logout flow.
 * tap clicks a view and returns nextScreen's result, the class name each row's target is compared
 * with. The logout test first fills in the login state, the sync markers and a Realm tag.
 * Cancelling the dialog must leave all of it in place, while confirming clears it and restarts at
 * the start screen.
 */
package com.dratefen.stressscan.view.activities

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.TagEntityDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The settings menu: its rows, login for non-members and logout (J25). */
class SettingActivityTest : AppTest() {

    private fun settings(): SettingActivity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    /**
     * An extension on the screen, so that a row click and the class name of the screen it starts
     * read as one call; one activity is reused across all taps.
     */
    private fun SettingActivity.tap(id: Int): String? {
        findViewById<View>(id).performClick()
        return nextScreen(this)
    }

    @Test
    fun eachRowOpensItsScreen() {
        signIn()
        val s = settings()
        assertEquals(ProfileActivity::class.java.name, s.tap(R.id.tv_setting_profile))
        assertEquals(NotificationSettingActivity::class.java.name, s.tap(R.id.tv_setting_notification))
        assertEquals(TagEditActivity::class.java.name, s.tap(R.id.tv_setting_tag))
        assertEquals(TermActivity::class.java.name, s.tap(R.id.tv_setting_term))
        assertEquals(PrivacyPolicyActivity::class.java.name, s.tap(R.id.tv_setting_privacy))
        assertEquals(WebViewActivity::class.java.name, s.tap(R.id.tv_setting_about_app))
        // FAQ and inquiry are for Japan only.
        assertEquals(View.GONE, s.findViewById<View>(R.id.ly_setting_faq).visibility)
        assertEquals(View.GONE, s.findViewById<View>(R.id.ly_setting_inquiry).visibility)
    }

    @Test
    fun aNonMemberGetsTheLoginButtonWhichOpensLogin() {
        signIn()
        val s = settings()
        // A signed-in non-member sees the login button but not the logout one.
        assertEquals(View.GONE, s.findViewById<View>(R.id.bt_setting_logout).visibility)
        assertEquals(LoginActivity::class.java.name, s.tap(R.id.bt_setting_login))
    }

    @Test
    fun logoutClearsTheLoginAndTheStoreOnlyAfterItIsConfirmed() {
        signIn()
        SharedPreferencesUtil.setMember(app, true)
        SharedPreferencesUtil.setSyncAPITime(app)
        SharedPreferencesUtil.setLastSync(app, "2018-05-01T12:00:00+0000")
        // One tag row in Realm lets the test see whether logout empties the store.
        RealmWrapper(app).realm.executeTransaction { it.insertOrUpdate(TagEntityDB().apply { id = 1001; tagName = "Work" }) }
        val s = settings()
        assertEquals(View.GONE, s.findViewById<View>(R.id.bt_setting_login).visibility)
        // Each call queries again, so the count reflects the store after each dialog choice.
        fun stored() = RealmWrapper(app).realm.where(TagEntityDB::class.java).findAll().size

        fun confirm(which: Int): Intent? {
            s.findViewById<View>(R.id.bt_setting_logout).performClick()
            pressDialog(which)
            return shadowOf(s).nextStartedActivity
        }
        // Cancelling starts no screen and keeps both the token and the stored tag.
        assertNull(confirm(DialogInterface.BUTTON_NEGATIVE))
        assertTrue(SharedPreferencesUtil.getToken(app).isNotEmpty())
        assertEquals(1, stored())

        val start = confirm(DialogInterface.BUTTON_POSITIVE)!!
        assertEquals(StartActivity::class.java.name, start.component!!.className)
        // The start screen replaces the logged-in screens behind it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, start.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertEquals("", SharedPreferencesUtil.getToken(app))
        assertEquals("", SharedPreferencesUtil.getLastSync(app))
        // After logout, getSyncAPITime is true while the last sync time is empty.
        assertTrue(SharedPreferencesUtil.getSyncAPITime(app))
        assertEquals(0, stored())
        assertTrue(s.isFinishing)
    }
}
