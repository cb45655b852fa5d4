/*
 * Robolectric tests that edit a tag on TagEditActivity and check the outcome both on the server,
 * through call(), and in Realm. row() seeds one tag on the server, copies it into Realm under the
 * server's id, opens the screen and returns its one fragment's view. rename() and storedName()
 * then act on that row and read the tag back by that id. The fields token, tagId and screen are
 * set only by row(), so the tests that use them call it first.
 */
package com.dratefen.stressscan.view.activities

import android.content.DialogInterface
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.TagEntityDB
import com.dratefen.stressscan.view.fragments.tagedit.CustomTagFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Renaming and deleting the user's own tags, on the server and in the store (J28). */
class TagEditActivityTest : AppTest() {

    private lateinit var token: String
    private var tagId = 0
    private lateinit var screen: ActivityController<TagEditActivity>

    /** A tag "Work" on the server and in the store (as the history's sync leaves it); its row. */
    private fun row(): View {
        token = signIn()
        // The server's id for the new tag, read from the POST reply; it also keys the Realm row,
        // which is how storedName() finds the tag again.
        tagId = JSONObject(call("POST", "/api/v1/tags/", "tag_name=Work", token)).getInt("id")
        RealmWrapper(app).realm.executeTransaction { it.insertOrUpdate(TagEntityDB().apply { id = tagId; tagName = "Work" }) }
        screen = Robolectric.buildActivity(TagEditActivity::class.java).setup()
        // Waits until the first fragment has inflated its view; single() below then fails unless
        // exactly one fragment, the one for this tag, is shown.
        waitFor { screen.get().supportFragmentManager.fragments.firstOrNull()?.view != null }
        return screen.get().supportFragmentManager.fragments.single().view!!
    }

    private fun rename(row: View, name: String) {
        row.findViewById<View>(R.id.tv_tag_edit_edit).performClick()
        val edit = row.findViewById<EditText>(R.id.et_tag_edit_text)
        edit.setText(name)
        // Only a key-down ENTER is dispatched, and the tests expect that alone to submit the new
        // name.
        edit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    /**
     * Null when Realm holds no tag with tagId, which is the state the delete is expected to leave.
     */
    private fun storedName() = RealmWrapper(app).realm.where(TagEntityDB::class.java).equalTo("id", tagId).findFirst()?.tagName

    @Test
    fun aTagIsRenamedThenDeletedOnTheServerAndInTheStore() {
        val row = row()
        val label = row.findViewById<TextView>(R.id.tv_tag_edit_text)
        assertEquals("Work", label.text.toString())

        rename(row, "Office")
        waitFor { label.text.toString() == "Office" }
        assertEquals("Office", JSONArray(call("GET", "/api/v1/tags/", token = token)).getJSONObject(0).getString("tag_name"))
        assertEquals("Office", storedName())

        row.findViewById<View>(R.id.tv_tag_edit_delete).performClick()
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { row.visibility == View.GONE }
        assertEquals(0, JSONArray(call("GET", "/api/v1/tags/", token = token)).length())
        assertEquals(null, storedName())
    }

    @Test
    fun aRecreatedScreenListsEachTagOnce() {
        row()
        screen.recreate()
        waitFor { screen.get().tags != null }
        // Runs what the recreated screen posted to the main thread, so every fragment it adds is
        // counted; the list must be just Work, not Work twice.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Work"), screen.get().supportFragmentManager.fragments.map { (it as CustomTagFragment).entity?.tagName })
    }

    @Test
    fun aScreenLeftBeforeItsTagsCameShowsNoDialog() {
        call("POST", "/api/v1/tags/", "tag_name=Work", signIn())
        Robolectric.buildActivity(TagEditActivity::class.java).create().destroy()
        // The screen was created and destroyed before its tags could come back. A second of
        // waiting and then idling the main looper lets any late reply be handled, and that reply
        // must not put up the network error.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals(app.getString(R.string.network_error), dialogMessage())
    }

    @Test
    fun aFailedRenameShowsItsMessageAndKeepsTheName() {
        val row = row()
        // Deleting the tag on the server first makes the rename fail, so the old name must stay
        // both in the field and in Realm.
        call("DELETE", "/api/v1/tags/$tagId/", token = token)
        rename(row, "Office")
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals(app.getString(R.string.tag_edit_msg_failed_to_update_tag),
                ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals("Work", row.findViewById<EditText>(R.id.et_tag_edit_text).text.toString())
        assertEquals("Work", storedName())
    }
}
