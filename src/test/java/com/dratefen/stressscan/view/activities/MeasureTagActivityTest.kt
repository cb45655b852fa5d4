/*
 * Checks MeasureTagActivity as KarteActivity starts it: a tag added through the dialog, picks
 * returned to the karte and passed on with the measurement, a pick left without choosing, and
 * picked states kept while cards are reused during scrolling. The karte and the tag screen are
 * built separately. Each test therefore carries the karte's request intent to the tag screen and
 * feeds the tag screen's result back with receiveResult by hand.
 */
package com.dratefen.stressscan.view.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.model.data.KarteTagData
import com.dratefen.stressscan.model.data.TagData
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.TagEntityDB
import com.dratefen.stressscan.model.entity.ResultListEntity
import com.dratefen.stressscan.model.enumerate.BaseSetting.IntentExtraName
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The karte's tags (J12) picked on the tag screen, with a new tag added through the server (J13). */
class MeasureTagActivityTest : AppTest() {

    /**
     * Finds the single laid-out cell with that name and returns its icon, the view that toggles
     * the pick; it throws when the cell is off screen or the name appears twice.
     */
    private fun cell(list: RecyclerView, text: String) =
            (0 until list.childCount).map { list.getChildAt(it) }
                    .single { it.findViewById<TextView>(R.id.tv_measure_tag_name).text == text }
                    .findViewById<View>(R.id.iv_measure_tag_icon)

    @Test
    fun aTagAddedThroughTheDialogIsPickedAndGoesWithTheMeasurement() {
        val token = signIn()
        val karte = Robolectric.buildActivity(KarteActivity::class.java).setup().get()
        karte.findViewById<View>(R.id.tv_karte_tag_add).performClick()
        val tags = Robolectric.buildActivity(MeasureTagActivity::class.java, shadowOf(karte).nextStartedActivity).setup().get()
        val list = tags.findViewById<RecyclerView>(R.id.ly_measure_tag_list)

        // The add cell opens a dialog for a new tag name.
        cell(list, app.getString(R.string.tag_common_add)).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Idles so the dialog's views exist before the text is set.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.findViewById<EditText>(R.id.et_measure_tag_add)!!.setText("Yoga")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The new tag appears only after the server answers.
        waitFor { (0 until list.childCount).any { list.getChildAt(it).findViewById<TextView>(R.id.tv_measure_tag_name).text == "Yoga" } }
        // The server holds just this tag, so its id is the one the measurement must carry.
        val id = JSONArray(call("GET", "/api/v1/tags/", token = token)).getJSONObject(0).getInt("id")

        cell(list, "Yoga").performClick()
        // The first name in common_tag_name is expected to be common tag 1.
        cell(list, app.resources.obtainTypedArray(R.array.common_tag_name).getString(0)!!).performClick()
        tags.findViewById<View>(R.id.ly_measure_tag_complete).performClick()
        val picked = shadowOf(tags)
        // The karte shows one view per picked tag, 2 here.
        shadowOf(karte).receiveResult(shadowOf(karte).nextStartedActivityForResult.intent, picked.resultCode, picked.resultIntent)
        assertEquals(2, karte.findViewById<ViewGroup>(R.id.ly_karte_tag).childCount)

        // Next on the karte starts the following screen with the entity that holds the picks.
        tap(karte, app.getString(R.string.label_karte_next))
        val entity = shadowOf(karte).nextStartedActivity.getSerializableExtra(IntentExtraName.RESULTLIST.intentName) as ResultListEntity
        // Custom and common tag ids travel as strings in separate lists.
        assertEquals(listOf(listOf("$id"), listOf("1")), listOf(entity.tags, entity.commonTags))
        assertEquals(Activity.RESULT_OK, picked.resultCode)
    }

    @Test
    fun aPickLeftWithBackOrEndedWithoutAnIntentLeavesTheKarteAsItWas() {
        val karte = Robolectric.buildActivity(KarteActivity::class.java).setup().get()
        karte.findViewById<View>(R.id.tv_karte_tag_add).performClick()
        val request = shadowOf(karte).nextStartedActivityForResult.intent
        val tags = Robolectric.buildActivity(MeasureTagActivity::class.java, request).setup().get()
        // Back leaves whatever result the activity sets on back, which is delivered as is; a
        // cancel with no intent follows, and neither may change the karte.
        tags.onBackPressed()
        shadowOf(karte).receiveResult(request, shadowOf(tags).resultCode, shadowOf(tags).resultIntent)
        shadowOf(karte).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(View.VISIBLE, 0), listOf(karte.findViewById<View>(R.id.tv_karte_tag_add).visibility,
                karte.findViewById<ViewGroup>(R.id.ly_karte_tag).childCount))
    }

    @Test
    fun everyTagShowsWhetherItIsPickedAsTheListScrollsDownAndBack() {
        // Nine custom tags, ids 1001 to 1009, make the list taller than the screen, so cards are
        // reused while scrolling.
        RealmWrapper(app).realm.executeTransaction { realm ->
            (1..9).forEach { realm.insertOrUpdate(TagEntityDB().apply { id = 1000 + it; tagName = "Tag $it" }) }
        }
        // Tag 9 arrives already picked through the intent, so it must stay picked without a tap.
        val karteTags = KarteTagData(arrayListOf(), arrayListOf(TagData(1009, R.drawable.ic_tag_custom, "Tag 9", true)))
        val tags = Robolectric.buildActivity(MeasureTagActivity::class.java, Intent(app, MeasureTagActivity::class.java)
                .putExtra(IntentExtraName.MEASURE_TAG_LIST.intentName, karteTags)).setup().get()
        val list = tags.findViewById<RecyclerView>(R.id.ly_measure_tag_list)
        val common = app.resources.obtainTypedArray(R.array.common_tag_name)
        val picked = (0..2).map { common.getString(it)!! } + "Tag 9"
        // Only the three common tags are tapped; Tag 9 is in picked from the start.
        picked.take(3).forEach { cell(list, it).performClick() }

        fun shown() = (0 until list.childCount).map { list.getChildAt(it) }.forEach {
            val name = it.findViewById<TextView>(R.id.tv_measure_tag_name).text.toString()
            assertEquals(name, name in picked, it.findViewById<View>(R.id.iv_measure_tag_icon).isSelected)
        }
        // Each step is 20 pixels, 300 down and then 300 back; after every step each visible card's
        // selected state must match whether its name is in picked.
        repeat(15) { list.scrollBy(0, 20); shown() }
        repeat(15) { list.scrollBy(0, -20); shown() }
        tags.findViewById<View>(R.id.ly_measure_tag_complete).performClick()
        val result = shadowOf(tags).resultIntent.getSerializableExtra(IntentExtraName.MEASURE_TAG_LIST.intentName) as KarteTagData
        // The result lists common tags before custom ones, in the same order as picked.
        assertEquals(picked, (result.tagCommonList + result.tagCustomList).map { it.labelString })
    }
}
