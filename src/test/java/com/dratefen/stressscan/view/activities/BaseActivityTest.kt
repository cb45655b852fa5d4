/*
 * Drives activity lifecycles through Robolectric controllers to check one rule: a screen whose
 * stored token was cleared while it was stopped must move to the start screen on its next start.
 * It also checks that the login screen is exempt from this rule, and that the remote-config movie
 * key keeps its default.
 */
package com.dratefen.stressscan.view.activities

import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

/** The session guard and the remote config on each return to the foreground (J2). */
class BaseActivityTest : AppTest() {

    @Test
    fun aScreenWhoseLoginIsGoneSendsBackToStartOnItsNextStart() {
        signIn()
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().pause().stop()
        // The token is cleared between stop and restart, which is the change the next start has to
        // notice.
        SharedPreferencesUtil.setToken(app, "")
        settings.restart().start()
        assertEquals(StartActivity::class.java.name, nextScreen(settings.get()))
    }

    @Test
    fun aPauseWithoutAStopLeavesTheCheckOnTheNextStart() {
        signIn()
        // The extra pause and resume before the stop checks that a pause alone does not use up the
        // pending check.
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().pause().resume().pause().stop()
        SharedPreferencesUtil.setToken(app, "")
        // restart() starts the screen once, as the platform does.
        settings.restart()
        assertEquals(StartActivity::class.java.name, nextScreen(settings.get()))
    }

    @Test
    fun theLoginScreenStaysWithoutALogin() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().pause().stop()
        login.restart().start()
        assertNull(nextScreen(login.get()))
    }

    @Test
    fun theRemoteConfigDefaultReachesCheckConfigMovie() {
        signIn()
        Robolectric.buildActivity(SettingActivity::class.java).setup().pause().stop().restart().start()
        // With the key at its "0" default, checkConfigMovie must report false.
        assertEquals("0", BaseActivity.fireBaseInstance.getString(BaseActivity.KEY_FIRE_BASE_MOVIE))
        assertFalse(BaseActivity.checkConfigMovie())
    }
}
