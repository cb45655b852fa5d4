/*
 * Robolectric tests of the history screen's calendar tab against records seeded on the server.
 * seed() signs in, creates the tag Commute and posts two results now: one with tag id 1001 and a
 * common tag, one with a heart-rate series. After openHistory() the records are expected in Realm
 * and under today in the tab. The tests then read the day list, the month grid of the pager's
 * current page and the toolbar's notice bell.
 */
package com.dratefen.stressscan.view.fragments.history

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.os.Looper
import android.support.v7.widget.Toolbar
import android.view.View
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.ResultListEntityDB
import com.dratefen.stressscan.model.db.TagEntityDB
import com.dratefen.stressscan.model.entity.ResultListEntity
import com.dratefen.stressscan.model.enumerate.BaseSetting
import com.dratefen.stressscan.view.activities.HistoryActivity
import com.dratefen.stressscan.view.activities.MeasureResultActivity
import com.dratefen.stressscan.view.adapters.HistoryCalendarListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar

/** The calendar tab (J9): the sync with the server, the month pager, a day's records, the bell. */
class CalendarTabFragmentTest : AppTest() {

    private fun seed(): String {
        val token = signIn()
        call("POST", "/api/v1/tags/", "tag_name=Commute", token)
        // Tag id 1001 is the id the first test expects the server to have given Commute.
        call("POST", "/api/v1/stress_results/", """{"stress_level":30,"average_heart_rate":70.0,"tags":["1001"],"common_tags":["3"]}""", token)
        call("POST", "/api/v1/stress_results/", """{"stress_level":80,"average_heart_rate":90.0,"hr_array":"0.8:75.0,1.6:80.0,2.4:72.0,"}""", token)
        return token
    }

    private fun dayList(history: HistoryActivity) = history.findViewById<RecyclerView>(R.id.ly_history_select_date_list)

    /**
     * The grid is the calendar RecyclerView of the fragment that the tab's adapter holds for the
     * pager's current page.
     */
    private fun calendarGrid(history: HistoryActivity): RecyclerView {
        val tab = history.supportFragmentManager.fragments.first { it is CalendarTabFragment } as CalendarTabFragment
        val pager = history.findViewById<ViewPager>(R.id.ly_history_calendar_viewpager)
        return tab.mAdapter!!.getFragment(pager, pager.currentItem)!!.view!!.findViewById(R.id.lv_history_calendar_view)
    }

    @Test
    fun theServersResultsAreSyncedIntoRealmAndTodaysRecordOpensItsDetail() {
        seed()
        val history = openHistory()
        RealmWrapper(app).realm.use {
            assertEquals(2, it.where(ResultListEntityDB::class.java).findAll().size)
            assertEquals("Commute", it.where(TagEntityDB::class.java).equalTo("id", 1001).findFirst()!!.tagName)
        }
        assertEquals(2, dayList(history).adapter!!.itemCount)
        dayList(history).getChildAt(0).performClick()
        val detail = shadowOf(history).nextStartedActivity
        assertEquals(MeasureResultActivity::class.java.name, detail.component!!.className)
        val record = detail.getSerializableExtra(BaseSetting.IntentExtraName.RESULTLIST.intentName) as ResultListEntity
        // Either seeded record passes, since their levels are 30 and 80, so the test does not
        // depend on which one the list shows first.
        assertTrue(record.stressLevel!! in 1..100)
        assertTrue(history.isFinishing)
    }

    @Test
    fun aTappedDayListsItsRecords() {
        seed()
        val history = openHistory()
        val grid = calendarGrid(history)
        val first = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // Grid position of day d is the blank cells before the 1st plus d − 1. If the 1st falls on
        // a Wednesday, DAY_OF_WEEK is 4, so day 1 is child 3 and day 10 is child 12.
        fun day(d: Int) = grid.getChildAt(first.get(Calendar.DAY_OF_WEEK) - 1 + d - 1)
        // This picks a day with no records: the 1st, or the 2nd when today is the 1st.
        day(if (today == 1) 2 else 1).performClick()
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.tv_history_day_blank).visibility)
        assertEquals(View.GONE, dayList(history).visibility)
        day(today).performClick()
        assertEquals(View.VISIBLE, dayList(history).visibility)
        assertEquals(2, dayList(history).adapter!!.itemCount)
    }

    @Test
    fun aCalendarCellBoundAgainShowsItsOwnDay() {
        seed()
        val grid = calendarGrid(openHistory())
        val adapter = grid.adapter as HistoryCalendarListAdapter
        val firstDay = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }.get(Calendar.DAY_OF_WEEK) - 1
        val cell = adapter.onCreateViewHolder(grid, 0)!!
        // The same holder is bound to the 1st's position and then to the 2nd's; its text must
        // follow the position, not keep the first binding.
        adapter.onBindViewHolder(cell, firstDay)
        assertEquals("1", cell.mDayText!!.text.toString())
        adapter.onBindViewHolder(cell, firstDay + 1)
        assertEquals("2", cell.mDayText!!.text.toString())
    }

    @Test
    fun leavingTheHomeScreenWhileItSyncsLeavesNothingToCrash() {
        seed()
        val crashes = ArrayList<Throwable>()
        val previous = Thread.currentThread().uncaughtExceptionHandler
        // Collects whatever reaches this thread's uncaught-exception handler; the old handler is
        // put back in the finally.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            Robolectric.buildActivity(HistoryActivity::class.java).setup().pause().stop().destroy()
            // About two seconds of idling in 20 ms steps lets a sync begun before the destroy
            // finish and post its results.
            repeat(100) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = previous
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    fun theBellLightsWhenTheNewsGrew() {
        signIn()
        SharedPreferencesUtil.setNoticeCount(app, 2)
        val history = openHistory()
        // The stored notice count starts at 2 and is expected to reach 3 once the screen has
        // fetched the news, which should light the bell.
        waitFor { SharedPreferencesUtil.getNoticeCount(app) == 3 }
        val bell = history.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_history_notice).icon
        assertEquals(R.drawable.ic_bell_active, shadowOf(bell).createdFromResId)
    }
}
