/*
 * Takes a signed-in user with the camera permission from the history screen's measure button
 * through MeasurePrepareActivity's tutorial pager into KarteActivity, then checks that a second
 * measure goes straight to the karte. The prepare flag in SharedPreferences is already set once
 * the tutorial screen is up, and the second tap is expected to skip the tutorial.
 */
package com.dratefen.stressscan.view.activities

import android.Manifest
import android.support.v4.view.ViewPager
import android.view.View
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The first-time measuring tutorial (J11). */
class MeasurePrepareActivityTest : AppTest() {

    @Test
    fun theFirstMeasureGoesThroughTheTutorialToTheKarteAndOnlyOnce() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        history.findViewById<View>(R.id.fb_history_measure).performClick()
        val prepare = Robolectric.buildActivity(MeasurePrepareActivity::class.java, shadowOf(history).nextStartedActivity).setup().get()
        assertTrue(SharedPreferencesUtil.getPrepareFlg(app))

        val pager = prepare.findViewById<ViewPager>(R.id.wd_measure_prepare_pager)
        // Next moves one page; skip then jumps to the page that holds the start button, where next
        // is hidden.
        prepare.findViewById<View>(R.id.tv_measure_prepare_next).performClick()
        assertEquals(1, pager.currentItem)
        prepare.findViewById<View>(R.id.tv_measure_prepare_skip).performClick()
        // The start button belongs to a page the pager's adapter builds after the jump, so the
        // test waits for it.
        waitFor { pager.findViewById<View>(R.id.bt_measure_prepare_start) != null }
        assertEquals(View.GONE, prepare.findViewById<View>(R.id.tv_measure_prepare_next).visibility)
        pager.findViewById<View>(R.id.bt_measure_prepare_start).performClick()
        assertEquals(KarteActivity::class.java.name, nextScreen(prepare))
        assertTrue(prepare.isFinishing)

        // The same history screen's button now opens the karte directly.
        history.findViewById<View>(R.id.fb_history_measure).performClick()
        assertEquals(KarteActivity::class.java.name, nextScreen(history))
    }
}
