/*
 * Checks where the launcher screen sends the user. route builds the splash screen and runs the
 * main looper for 500 ms of simulated time so its delayed routing can fire. It then returns the
 * class name of the screen that was started. The cases are a fresh install, a stored login with a
 * profile, a login without birth and gender, and records kept across a restart.
 */
package com.dratefen.stressscan.view.activities

import android.os.Looper
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.ResultListEntityDB
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Launch routing (J3) from the launcher screen, after the process start (J1). */
class SplashActivityTest : AppTest() {

    private fun route(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // idleFor advances the looper's clock, so posts delayed by up to 500 ms run without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return nextScreen(splash)
    }

    @Test
    fun aFreshInstallEncryptsItsStoreAndGoesToTheStartScreen() {
        assertEquals(StartActivity::class.java.name, route())
        assertTrue(SharedPreferencesUtil.getRealmEncryptFlg(app))
        assertTrue(RealmWrapper.getEncryptFile(app).exists())
    }

    @Test
    fun aStoredLoginWithBirthAndGenderGoesToHistory() {
        signIn()
        assertEquals(HistoryActivity::class.java.name, route())
    }

    @Test
    fun aTokenAndIdWithoutProfileGoToBaseSettings() {
        signIn(birth = "", gender = "")
        assertEquals(BaseSettingActivity::class.java.name, route())
    }

    @Test
    fun recordsSyncedOnTheFirstStartAreThereAtTheNextStart() {
        val token = signIn()
        call("POST", "/api/v1/stress_results/", """{"stress_level":30,"average_heart_rate":70.0}""", token)
        assertEquals(HistoryActivity::class.java.name, route())
        openHistory()
        // The next start opens the store as MyApplication.onCreate does.
        Realm.setDefaultConfiguration(RealmWrapper.getRealmConfig(app))
        assertEquals(1, RealmWrapper(app).realm.use { it.where(ResultListEntityDB::class.java).findAll().size })
    }
}
