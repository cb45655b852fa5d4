/*
 * Opens records from the history screen with openHistory and openFirstRecord, then checks what
 * MeasureResultActivity shows, how delete reaches the server and Realm, and how the screen behaves
 * offline. Records are seeded over HTTP with the signIn token. Checks on work done in the
 * background either idle the main looper or wait on a condition.
 */
package com.dratefen.stressscan.view.activities

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.ResultListEntityDB
import com.dratefen.stressscan.view.widgets.FullHeightGridView
import com.google.android.gms.maps.MapFragment
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A record from the history (J21): its level, karte, tags and map; delete; no network. */
class MeasureResultActivityTest : AppTest() {

    private fun text(activity: MeasureResultActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * Presses OK on the latest dialog and runs what the press posts to the main looper.
     */
    private fun tapOk() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aRecordShowsItsLevelKarteTagsAndMap() {
        val token = signIn()
        call("POST", "/api/v1/tags/", "tag_name=Commute", token)
        call("POST", "/api/v1/stress_results/", """{"stress_level":64,"average_heart_rate":71.6,"memo":"calm",
            "tags":["1001"],"common_tags":["3"],"gps_latitude":"35.6812","gps_longitude":"139.7671","gps_altitude":10.0,
            "gps_horizontal_accuracy":5.0,"measure_info":{"posture":"si","subjective_stress_level":40,"sleep_minutes":390}}""", token)
        val record = openFirstRecord(openHistory())
        // Lets the posted map and view updates run before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        // Values as displayed: the heart rate 71.6 shows as 72, and 390 sleep minutes as 6.5
        // hours.
        assertEquals(listOf("64", "72", "calm", "40", "6.5"), listOf(R.id.tv_measure_stress_average, R.id.tv_measure_heart_average,
                R.id.tv_measure_result_memo, R.id.tv_measure_result_karte_stress_feeling, R.id.tv_measure_result_karte_sleep).map { text(record, it) })
        val tags = record.findViewById<FullHeightGridView>(R.id.ly_measure_result_tag)
        // One common and one custom tag.
        assertEquals(2, tags.adapter.count)
        // The grid may hand a card back for another position.
        assertEquals("Commute", tags.adapter.getView(1, tags.getChildAt(0), tags).findViewById<TextView>(R.id.tv_measure_tag_name).text.toString())
        // The map's only marker sits at the record's coordinates, with the camera at zoom 13.
        val map = (record.fragmentManager.findFragmentById(R.id.map_measure_result_location) as MapFragment).googleMap!!
        assertEquals(listOf(35.6812, 139.7671), map.markers.single().position.let { listOf(it.latitude, it.longitude) })
        assertEquals(13f, map.cameraPosition!!.zoom)
    }

    @Test
    fun deleteRemovesTheRecordFromTheServerAndRealm() {
        val token = signIn()
        call("POST", "/api/v1/stress_results/", """{"stress_level":30,"average_heart_rate":70.0}""", token)
        call("POST", "/api/v1/stress_results/", """{"stress_level":80,"average_heart_rate":90.0}""", token)
        val record = openFirstRecord(openHistory())
        // Delete asks for confirmation first.
        record.findViewById<View>(R.id.tv_measure_result_delete).performClick()
        tapOk()
        // After deleting, the record screen goes to the history.
        assertEquals(HistoryActivity::class.java.name, nextScreen(record))
        val left = { JSONArray(call("GET", "/api/v1/stress_results/", token = token)) }
        // Server and Realm change in the background, so the test waits until each holds one
        // record, then checks that they agree on which one.
        waitFor { left().length() == 1 && RealmWrapper(app).realm.use { it.where(ResultListEntityDB::class.java).findAll().size } == 1 }
        assertEquals(left().getJSONObject(0).getInt("id"),
                RealmWrapper(app).realm.use { it.where(ResultListEntityDB::class.java).findFirst()!!.id })
    }

    @Test
    fun offlineTheRecordClosesAfterTheNetworkError() {
        val token = signIn()
        call("POST", "/api/v1/stress_results/", """{"stress_level":30,"average_heart_rate":70.0}""", token)
        val history = openHistory()
        // The network goes away after the history has loaded, so only the record screen's request
        // fails.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val record = openFirstRecord(history)
        assertEquals(app.getString(R.string.network_error),
                ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // OK on the network error closes the record.
        tapOk()
        assertTrue(record.isFinishing)
    }
}
