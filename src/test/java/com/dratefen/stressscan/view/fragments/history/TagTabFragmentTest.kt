/*
 * Seeds three results on the server, some with the user's tag Commute and some with common tags 1
 * and 2. It then reads the analysis tab's rows into a map from each label to its level, heart rate
 * and count.
 */
package com.dratefen.stressscan.view.fragments.history

import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** The analysis tab (J10): count, average level and heart rate per tag, from the records in Realm. */
class TagTabFragmentTest : AppTest() {

    /**
     * The screen is made tall so that every row is laid out, because getChildAt only reaches rows
     * that are.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    fun eachTagShowsItsCountAndAveragesWithTheOverallRow() {
        val token = signIn()
        call("POST", "/api/v1/tags/", "tag_name=Commute", token)
        call("POST", "/api/v1/stress_results/", """{"stress_level":20,"average_heart_rate":60.0,"tags":["1001"],"common_tags":["1"]}""", token)
        call("POST", "/api/v1/stress_results/", """{"stress_level":40,"average_heart_rate":80.5,"tags":["1001"]}""", token)
        call("POST", "/api/v1/stress_results/", """{"stress_level":90,"average_heart_rate":100.0,"common_tags":["1","2"]}""", token)
        openHistory()
        // Back on the home screen with the records stored: the tab counts them.
        val history = openHistory()
        history.findViewById<TabLayout>(R.id.ly_history_tabLayout).getTabAt(1)!!.select()
        val list = history.findViewById<RecyclerView>(R.id.lv_history_tab_tag)
        waitFor { list.childCount > 0 }
        val rows = (0 until list.adapter!!.itemCount - 1).map { list.getChildAt(it) }.associate {
            it.findViewById<TextView>(R.id.tv_history_list_tag).text.toString() to listOf(R.id.tv_history_list_stress,
                    R.id.tv_history_list_heart, R.id.tv_history_list_count).joinToString(" ") { id -> it.findViewById<TextView>(id).text }
        }
        // The levels check out by hand. All three average (20 + 40 + 90) / 3 = 50, Commute gives
        // (20 + 40) / 2 = 30, common tag 1, shown as Work, gives (20 + 90) / 2 = 55, and tag 2,
        // shown as Family, gives 90.
        assertEquals(mapOf(
                "All measurements" to "50.0 80.3 3 measurements",
                "Commute" to "30.0 70.5 2 measurements",
                "Work" to "55.0 80.0 2 measurements",
                "Family" to "90.0 100.0 1 measurements"), rows)
    }
}
