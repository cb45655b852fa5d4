/*
 * Drives MeasureEditActivity under Robolectric against the server that AppTest's call reaches,
 * then checks what an edit leaves on the server, in Realm and on the screen that launched the
 * editor. Each test seeds records and tags over HTTP with the token from signIn. It then opens the
 * editor either from a record screen's edit menu or through openForNewRecord, changes fields
 * through real views, and saves through the toolbar menu. The helpers need one order: open waits
 * for the tag grid's adapter before any card is touched, and save waits for the activity to finish
 * before the server or Realm is read.
 */
package com.dratefen.stressscan.view.activities

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.SeekBar
import android.widget.TextView
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.ResultListEntityDB
import com.dratefen.stressscan.model.enumerate.BaseSetting.IntentExtraName
import com.google.android.gms.maps.MapFragment
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Editing a record (J22): memo, tags and a new tag, karte, location; saved on the server and in Realm. */
class MeasureEditActivityTest : AppTest() {

    /**
     * Runs the tasks queued on the main looper, so dialogs and posted view updates exist before
     * they are looked up.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Null when no dialog was shown or the latest one is not a support AlertDialog, which lets a
     * test assert that no dialog appeared.
     */
    private fun alert() = ShadowDialog.getLatestDialog() as? AlertDialog
    /**
     * Goes through setup, so the activity is created, started and resumed; the tag grid gets its
     * adapter later, hence the wait before a caller touches its cards.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(MeasureEditActivity::class.java, intent).setup().get()
            .also { e -> waitFor { e.findViewById<GridView>(R.id.ly_measure_edit_tag).adapter != null } }
    /**
     * Saving runs in the background and the activity finishes only once it completes, so the wait
     * puts every later server or Realm read after the save.
     */
    private fun save(edit: MeasureEditActivity) {
        edit.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_measure_edit_save, 0)
        waitFor { edit.isFinishing }
    }
    /**
     * Reads back the first record in the server's list for this token; each test here posts one
     * record, so that is the edited one.
     */
    private fun serverRecord(token: String) = JSONArray(call("GET", "/api/v1/stress_results/", token = token)).getJSONObject(0)
    /**
     * copyFromRealm detaches the record, so its fields stay readable after use closes the Realm
     * instance.
     */
    private fun realmRecord() = RealmWrapper(app).realm.use { it.copyFromRealm(it.where(ResultListEntityDB::class.java).findFirst()!!) }

    /** The editor for a record just measured, as the result screen opens it. */
    private fun openForNewRecord(): MeasureEditActivity {
        val record = openFirstRecord(openHistory())
        // EDITFLG false and RESULTFLG true are the extras the editor gets for a record opened
        // right after measuring.
        return open(Intent(app, MeasureEditActivity::class.java).putExtra(IntentExtraName.RESULTLIST.intentName, record.mStressLists)
                .putExtra(IntentExtraName.EDITFLG.intentName, false).putExtra(IntentExtraName.RESULTFLG.intentName, true))
    }

    @Test
    fun anEditedMemoAndTagsReachTheServerRealmAndTheRecordScreen() {
        val token = signIn()
        // The record posted next refers to this custom tag as 1001.
        call("POST", "/api/v1/tags/", "tag_name=Commute", token)
        call("POST", "/api/v1/stress_results/", """{"stress_level":30,"average_heart_rate":70.0,"memo":"calm","tags":["1001"],"common_tags":["3"]}""", token)
        val record = openFirstRecord(openHistory())
        record.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_measure_result_edit, 0)
        // The edit menu starts the editor for a result; its intent carries the record's extras,
        // and the same intent is reused below to hand the editor's result back.
        val started = shadowOf(record).nextStartedActivityForResult
        val edit = open(started.intent)
        edit.findViewById<EditText>(R.id.et_measure_edit_memo).setText("tired")
        val grid = edit.findViewById<GridView>(R.id.ly_measure_edit_tag)
        // Cards: 8 common tags, the custom tag, then "add". (Card 0 holds the grid's key selection here.)
        grid.getChildAt(1).findViewById<View>(R.id.iv_measure_tag_icon).performClick()
        // Card 9 is the add card, and tapping it opens the dialog for a new tag.
        grid.getChildAt(9).findViewById<View>(R.id.iv_measure_tag_icon).performClick()
        idle()
        alert()!!.findViewById<EditText>(R.id.et_measure_tag_add)!!.setText("Exams")
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // 11 cards are 8 common tags, the existing and the new custom tag, and add; by then the
        // server has given the new tag its id.
        waitFor { grid.adapter.count == 11 }
        save(edit)

        assertEquals(app.getString(R.string.measure_edit_complete_toast), ShadowToast.getTextOfLatestToast())
        val server = serverRecord(token)
        // Newly chosen tags go in front: Exams (1002) lands before 1001, and common tag 2 before
        // the existing 3.
        assertEquals(listOf("tired", "[\"1002\",\"1001\"]", "[\"2\",\"3\"]"),
                listOf(server.getString("memo"), server.getJSONArray("tags").toString(), server.getJSONArray("common_tags").toString()))
        val stored = realmRecord()
        // Realm keeps the same order as the server's arrays.
        assertEquals(listOf("tired", "1002", "1001", "2", "3"), listOf(stored.memo) + stored.tags.map { it.tags } + stored.commonTags.map { it.commonTag })
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // Handing the editor's result to the record screen is what refreshes its memo.
        shadowOf(record).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        assertEquals("tired", record.findViewById<TextView>(R.id.tv_measure_result_memo).text.toString())
    }

    @Test
    fun aTagCardHandedBackForAnotherPositionShowsAndReportsThatPositionsTag() {
        val token = signIn()
        call("POST", "/api/v1/stress_results/", """{"stress_level":30,"average_heart_rate":70.0,"common_tags":["2"]}""", token)
        val edit = openForNewRecord()
        val grid = edit.findViewById<GridView>(R.id.ly_measure_edit_tag)
        // Card 1 shows the chosen tag 2; the grid hands it back for tag 3.
        val card = grid.adapter.getView(2, grid.getChildAt(1), grid)!!
        // Position 2 is the third common tag, drawn into the card last bound to position 1; its
        // name must change and the chosen state of tag 2 must not linger on it.
        val icon = card.findViewById<View>(R.id.iv_measure_tag_icon)
        assertEquals(listOf(app.getString(R.string.tag_name_relationships), false),
                listOf(card.findViewById<TextView>(R.id.tv_measure_tag_name).text.toString(), icon.isSelected))
        icon.performClick()
        // The click acts on the card's current position, so tag 3 is added in front of the already
        // chosen 2.
        assertEquals(listOf("3", "2"), edit.mStressLists.commonTags)
    }

    @Test
    fun aNewRecordTakesItsKarteAndTheLastKnownLocation() {
        val token = signIn()
        call("POST", "/api/v1/stress_results/", """{"stress_level":30,"average_heart_rate":70.0,
            "measure_info":{"posture":"si","subjective_stress_level":40,"sleep_minutes":390}}""", token)
        // The editor gets a location only with the coarse permission and an enabled provider that
        // has a last known location, all set up here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER)
                .apply { latitude = 35.6812; longitude = 139.7671; altitude = 12.0; accuracy = 20f })
        val edit = openForNewRecord()
        edit.findViewById<View>(R.id.iv_pose_lie).performClick()
        val sleep = edit.findViewById<SeekBar>(R.id.sb_karte_sleep_time)
        // Setting progress does not call onStopTrackingTouch, so the listener is called by hand;
        // progress 14 is expected to store 420 sleep minutes in place of the posted 390.
        sleep.progress = 14
        shadowOf(sleep).onSeekBarChangeListener.onStopTrackingTouch(sleep)
        // Tapping the map text takes the last known location and shows the map with a marker
        // there.
        edit.findViewById<View>(R.id.tv_measure_edit_map_text).performClick()
        idle()
        val map = (edit.fragmentManager.findFragmentById(R.id.map_measure_edit_location) as MapFragment).googleMap!!
        assertEquals(35.6812, map.markers.single().position.latitude, 0.0)
        save(edit)

        val server = serverRecord(token)
        val info = server.getJSONObject("measure_info")
        // The server keeps coordinates as strings; posture ly comes from the lie pose icon tapped
        // above.
        assertEquals(listOf("35.6812", "139.7671", "ly", "420"), listOf(server.getString("gps_latitude"),
                server.getString("gps_longitude"), info.getString("posture"), info.getString("sleep_minutes")))
        val stored = realmRecord()
        // Realm holds the same values; sleep_minutes is turned into a string to compare within one
        // list.
        assertEquals(listOf("35.6812", "ly", "420"), listOf(stored.gpsLatitude, stored.measureInfo!!.posture, "" + stored.measureInfo!!.sleep_minutes))
    }

    @Test
    fun theLocationNeedsThePermissionAndACachedFix() {
        val token = signIn()
        call("POST", "/api/v1/stress_results/", """{"stress_level":30,"average_heart_rate":70.0}""", token)
        val edit = openForNewRecord()
        val mapText = edit.findViewById<View>(R.id.tv_measure_edit_map_text)
        // Without the coarse permission the tap shows no dialog and leaves the location layout
        // invisible.
        mapText.performClick()
        idle()
        assertNull(alert())
        assertEquals(View.INVISIBLE, edit.findViewById<View>(R.id.ly_measure_edit_location_layout).visibility)
        // The permission alone is not enough: no provider is enabled and there is no last known
        // location, so the next tap asks the user to turn location on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        mapText.performClick()
        idle()
        assertEquals(app.getString(R.string.measure_edit_measure_map_not_gps), alert()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // OK in that dialog opens the system location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(edit).nextStartedActivity.action)
    }
}
