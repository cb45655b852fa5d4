/*
 * Opens the home screen after sign-in and checks it through its toolbar menu, the "new_release"
 * dialog fragment and the AlertDialogs it raises. The private helpers read the latest
 * AlertDialog's message and press its buttons, idling after each press so the listener's effects
 * are visible. The cases cover the what's-new dialog shown once, the notice item visible only in
 * Japan, the measure button's offline and camera-permission paths, and a rating prompt gated on
 * elapsed time.
 */
package com.dratefen.stressscan.view.activities

import android.Manifest
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The home screen (J8): its menu, the what's-new dialog, the measure button's checks and the rating prompt. */
class HistoryActivityTest : AppTest() {

    /**
     * The as? cast gives null when nothing was shown, or when the last dialog is of another type.
     */
    private fun alert() = ShadowDialog.getLatestDialog() as? AlertDialog
    private fun message() = alert()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    private fun tap(button: Int) {
        alert()!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun tapMeasure(history: HistoryActivity) = history.findViewById<FloatingActionButton>(R.id.fb_history_measure).performClick()

    @Test
    fun theWhatsNewDialogShowsOnceAndTheMenuOpensTheSettings() {
        signIn()
        val history = openHistory()
        assertNotNull(history.supportFragmentManager.findFragmentByTag("new_release"))
        val menu = history.findViewById<Toolbar>(R.id.toolbar).menu
        assertFalse(menu.findItem(R.id.menu_history_notice).isVisible)
        menu.performIdentifierAction(R.id.menu_history_other, 0)
        assertEquals(SettingActivity::class.java.name, nextScreen(history))
        // A second opening must not add the fragment again, so the dialog appears only once.
        assertNull(openHistory().supportFragmentManager.findFragmentByTag("new_release"))
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    fun inJapanTheBellOpensTheNews() {
        signIn()
        val history = openHistory()
        val menu = history.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.menu_history_notice).isVisible)
        menu.performIdentifierAction(R.id.menu_history_notice, 0)
        assertEquals(NoticeActivity::class.java.name, nextScreen(history))
    }

    @Test
    fun offlineTheMeasureButtonOnlySaysSo() {
        signIn()
        val history = openHistory()
        // A null active network is how the shadow ConnectivityManager reports being offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        tapMeasure(history)
        assertEquals(app.getString(R.string.measure_requires_connection), message())
        // Offline, the tap neither requests the camera permission nor opens any screen.
        assertNull(shadowOf(history).lastRequestedPermission)
        assertNull(nextScreen(history))
    }

    @Test
    fun aCameraPermissionDeniedForGoodOffersTheAppSettings() {
        signIn()
        val history = openHistory()
        tapMeasure(history)
        assertEquals(Manifest.permission.CAMERA, shadowOf(history).lastRequestedPermission.requestedPermissions[0])
        // Consumes whatever the first tap started, so the later nextStartedActivity call sees only
        // the settings intent.
        shadowOf(history).nextStartedActivity
        // Asked once, and no rationale to show: the user chose "don't ask again".
        tapMeasure(history)
        assertEquals(app.getString(R.string.measure_open_permission), message())
        tap(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(history).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The data URI names this app's own package, so the system settings open on its details
        // page.
        assertEquals("package:" + app.packageName, settings.dataString)
    }

    @Test
    fun theRatingPromptComesOnlyAfterThreeDays() {
        signIn()
        val controller = Robolectric.buildActivity(HistoryActivity::class.java).setup()
        waitFor { controller.get().mInitFlag }
        assertNull(alert())
        app.getSharedPreferences("settings", 0).edit()
                .putLong("EVALUATION_TIME", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit()
        // A pause and resume makes the screen run its check again against the backdated time.
        controller.pause().resume()
        assertEquals(app.getString(R.string.evaluation_message), message())
        tap(DialogInterface.BUTTON_POSITIVE)
        // The positive button opens this package's store page and records the evaluation flag.
        assertEquals("market://details?id=com.dratefen.stressscan", shadowOf(controller.get()).nextStartedActivity.dataString)
        assertTrue(SharedPreferencesUtil.getEvaluationFlg(app))
    }
}
