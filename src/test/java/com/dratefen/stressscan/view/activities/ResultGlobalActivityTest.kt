/*
 * Tests the result screen used outside ja_JP, opened by a measurement whose edit step picks the
 * sitting pose. Edits on the screen (sleep time, pose, tags, memo and location) are saved as they
 * are made. Each step is therefore followed by saved, which polls the server until the change
 * shows and then idles the main looper so the local Realm write can finish. The final assertions
 * read the single stored ResultListEntityDB row to check that the store holds the same values as
 * the server.
 */
package com.dratefen.stressscan.view.activities

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.SeekBar
import android.widget.TextView
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.ResultListEntityDB
import com.google.android.gms.maps.MapFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The result screen of every locale but ja_JP (J20), opened by a measurement. */
class ResultGlobalActivityTest : AppTest() {
    private lateinit var token: String

    @Before
    fun login() {
        token = signIn()
    }

    private fun open(): ResultGlobalActivity {
        // The block passed to measure clicks the sitting pose on the screen it receives, before
        // the result screen is built.
        val screen = Robolectric.buildActivity(ResultGlobalActivity::class.java, measure {
            findViewById<View>(R.id.iv_pose_sit).performClick()
        }).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    private fun record() = JSONArray(call("GET", "/api/v1/stress_results/", token = token)).getJSONObject(0)

    /** Waits until the server's record (and then the store's) satisfies [check]. */
    private fun saved(check: (JSONObject) -> Boolean) {
        waitFor { check(record()) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single() fails unless exactly one result row is stored.
     */
    private fun stored() = RealmWrapper(app).realm.where(ResultListEntityDB::class.java).findAll().single()

    @Test
    fun theLevelAndRateShowAndSleepPoseTagMemoAndPlaceAreSavedOnTheServerAndInTheStore() {
        val screen = open()
        val posted = record()
        assertEquals(posted.getInt("stress_level").toString(), screen.findViewById<TextView>(R.id.tv_measure_stress_average).text.toString())
        assertEquals(Math.round(posted.getDouble("average_heart_rate")).toString(),
                screen.findViewById<TextView>(R.id.tv_measure_heart_average).text.toString())

        val seek = screen.findViewById<SeekBar>(R.id.wd_karte_sleep_seek)
        val now = SystemClock.uptimeMillis()
        // The touch at two thirds of the bar's width sets a progress. The saved value is progress
        // times 30 minutes, so a progress of 4 is saved as sleep_minutes 120.
        val x = seek.width * 2f / 3
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1f, 0))
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 1f, 0))
        // progress > 0 keeps the check from passing on a bar left at zero minutes.
        saved { it.getJSONObject("measure_info").getInt("sleep_minutes") == seek.progress * 30 && seek.progress > 0 }

        screen.findViewById<View>(R.id.iv_pose_lie).performClick()
        saved { it.getJSONObject("measure_info").getString("posture") == "ly" }

        val grid = screen.findViewById<GridView>(R.id.ly_measure_edit_tag)
        grid.getChildAt(0).findViewById<View>(R.id.iv_measure_tag_icon).performClick()
        // The first tag cell stands for the first entry of common_tag_no, which the server records
        // as a string.
        val tag = app.resources.getIntArray(R.array.common_tag_no)[0].toString()
        saved { it.getJSONArray("common_tags").toString() == "[\"$tag\"]" }
        // The last grid cell opens the add-tag dialog instead of toggling a tag.
        grid.getChildAt(grid.childCount - 1).findViewById<View>(R.id.iv_measure_tag_icon).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.et_measure_tag_add)!!.setText("Exams")
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        saved { it.getJSONArray("tags").length() == 1 }
        // The new tag is created on the server, and the record refers to it by its id as a string.
        val newTag = JSONArray(call("GET", "/api/v1/tags/", token = token)).getJSONObject(0)
        assertEquals(listOf("Exams", newTag.getInt("id").toString()), listOf(newTag.getString("tag_name"), record().getJSONArray("tags").getString(0)))

        val memo = screen.findViewById<EditText>(R.id.et_measure_edit_memo)
        memo.requestFocus()
        memo.setText("After a long meeting")
        // Moving focus off the memo is the step the test relies on to save it.
        screen.findViewById<View>(R.id.ly_result_global_parent).requestFocus()
        saved { it.optString("memo") == "After a long meeting" }

        // Location needs the coarse permission and a last known GPS fix. The fix is then saved as
        // the strings 35.681236 and 139.767125, and the map gets a single marker.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val place = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.681236; longitude = 139.767125 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, place)
        screen.findViewById<View>(R.id.tv_measure_edit_map_text).performClick()
        saved { it.optString("gps_latitude") == "35.681236" && it.optString("gps_longitude") == "139.767125" }
        val map = (screen.fragmentManager.findFragmentById(R.id.map_measure_edit_location) as MapFragment).googleMap
        assertEquals(35.681236, map.markers.single().position.latitude, 1e-9)

        val db = stored()
        assertEquals(listOf("ly", seek.progress * 30, "After a long meeting", "35.681236", listOf(tag), listOf(newTag.getInt("id").toString())),
                listOf(db.measureInfo!!.posture, db.measureInfo!!.sleep_minutes, db.memo, db.gpsLatitude, db.commonTags.map { it.commonTag },
                        db.tags.map { it.tags }))
    }

    @Test
    fun shareCapturesTheScreenAndSendsItWithTheLevelThroughTheFileProvider() {
        installShareApp("com.example.notes")
        installShareApp("com.twitter.android")
        val screen = open()
        screen.findViewById<View>(R.id.bt_result_share_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The fake shadow view is shown while the share list is open and is hidden again by back.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.wd_result_fake_shadow).visibility)
        val apps = screen.findViewById<RecyclerView>(R.id.lv_result_listview)
        // Only the two installed apps are listed, and the test expects the Twitter app at row 0.
        assertEquals(2, apps.childCount)
        apps.getChildAt(0).findViewById<View>(R.id.iv_result_share_icon).performClick()
        val sent = shadowOf(screen).nextStartedActivity
        val image = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf("com.twitter.android", "image/jpeg", app.getString(R.string.result_share_text, record().getInt("stress_level")),
                "content://com.dratefen.stressscan.fileprovider/share/stressscan_result.jpeg"),
                listOf(sent.`package`, sent.type, sent.getStringExtra(Intent.EXTRA_TEXT), image.toString()))
        assertTrue(File(app.cacheDir, "stressscan_result.jpeg").length() > 0)
        screen.onBackPressed()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.wd_result_fake_shadow).visibility)
    }

    @Test
    fun withoutALocationFixItsDialogOpensTheLocationSettings() {
        val screen = open()
        // The permission is granted but no last known location is set. This brings up the not-GPS
        // dialog, whose positive button opens the location settings while the map area stays
        // invisible.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        screen.findViewById<View>(R.id.tv_measure_edit_map_text).performClick()
        assertEquals(app.getString(R.string.measure_edit_measure_map_not_gps), dialogMessage())
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.ly_measure_edit_location_layout).visibility)
    }

    @Test
    fun deleteAskedAndConfirmedRemovesTheRecordFromServerAndStore() {
        val screen = open()
        screen.findViewById<View>(R.id.tv_result_global_delete).performClick()
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        // Deletion is asynchronous, so waitFor polls until both the server list and the Realm
        // store are empty.
        waitFor { call("GET", "/api/v1/stress_results/", token = token) == "[]" && RealmWrapper(app).realm.where(ResultListEntityDB::class.java).findAll().isEmpty() }
        assertTrue(screen.isFinishing)
    }
}
