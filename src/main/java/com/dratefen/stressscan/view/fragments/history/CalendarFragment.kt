/*
 * Builds one month of a history calendar as a seven-column grid of result records grouped by day.
 * newInstance packs the cell size, position and year into arguments. onStart reads them back and
 * resolves the displayed calendar through CalendarUtil. initCalendar then computes the blank cells
 * before day 1 and the month length, and loads day-keyed maps for the previous, current and next
 * month from Realm. Finally initView hands everything to HistoryCalendarListAdapter, so setSize
 * and setCalendar must run before initView, whose steps dereference the calendar and maps with !!.
 */
package com.dratefen.stressscan.view.fragments.history

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.CalendarUtil
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.ResultListEntityDB
import com.dratefen.stressscan.view.adapters.HistoryCalendarListAdapter
import io.realm.Sort
import java.util.Calendar
import java.util.TreeMap

/**
 * 履歴カレンダーのフラグメント。
 * 幅(7)のグリッドで表示します。
 */
class CalendarFragment : Fragment() {

    /**
     * カレンダーのスキップカウント
     */
    private var mSkipCount: Int = 0

    /**
     * カレンダーの最終日インデクス
     */
    private var mLastDay: Int = 0

    /**
     * 表示する月
     */
    private var mDisplayMonth: Int = 0

    /**
     * 表示する年
     */
    private var mDisplayYear: Int = 0

    /**
     * カレンダーの幅
     */
    private var mBoxWidth: Int = 0

    /**
     * カレンダーの高さ
     */
    private var mBoxHeight: Int = 0

    /**
     * 現在表示するカレンダー
     */
    private var mNowCalendar: Calendar? = null

    /**
     * 1か月前のマップ
     */
    private var beforeDayMap: TreeMap<Int, MutableList<ResultListEntityDB>>? = null

    /**
     * 1か月後のマップ
     */
    private var afterDayMap: TreeMap<Int, MutableList<ResultListEntityDB>>? = null

    /**
     * 現在月のマップ
     */
    private var dayMap: TreeMap<Int, MutableList<ResultListEntityDB>>? = null

    companion object {
        /**
         * The arguments are read back under the same keys in onStart, and calendarPos and
         * calendarYear are passed unchanged to CalendarUtil.getDisplayCalendar.
         */
        fun newInstance(boxWidth: Int, boxHeight: Int, calendarPos: Int, calendarYear: Int): CalendarFragment {
            val fragment = CalendarFragment()
            val args = Bundle()
            args.putInt("boxWidth", boxWidth)
            args.putInt("boxHeight", boxHeight)
            args.putInt("calendarPos", calendarPos)
            args.putInt("calendarYear", calendarYear)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onStart() {
        super.onStart()
        // データセット
        setSize(arguments.getInt("boxWidth"), arguments.getInt("boxHeight"))
        setCalendar(CalendarUtil.getDisplayCalendar(arguments.getInt("calendarPos"), arguments.getInt("calendarYear")))
        initView()
    }

    /**
     * Loads the data before building the adapter, and needs the fragment's view to exist; from
     * onStart this holds, because onCreateView has already returned it.
     */
    fun initView() {
        initCalendar()
        initView(view!!)
    }

    /**
     * サイズを指定する
     * @param boxWidth 幅
     * @param boxHeight 高さ
     */
    fun setSize(boxWidth: Int, boxHeight: Int) {
        mBoxWidth = boxWidth
        mBoxHeight = boxHeight
    }

    fun setCalendar(nowCalendar: Calendar) {
        mNowCalendar = nowCalendar
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater?.inflate(R.layout.fragment_history_calendar, container, false)
    }

    /**
     * 最初の初期化をします。
     */
    private fun initView(view: View) {
        // カレンダーの作成
        val calendarListView = view.findViewById(R.id.lv_history_calendar_view) as RecyclerView
        calendarListView.setHasFixedSize(true)
        // Seven columns give one row per week.
        calendarListView.layoutManager = GridLayoutManager(activity, 7)
        // The adapter receives the cell sizes, blank-cell count, month length and all three maps,
        // which are only set in initCalendar, so calling this first makes the !! calls throw.
        val adapter = HistoryCalendarListAdapter(activity, mBoxWidth, mBoxHeight, mSkipCount, mLastDay, dayMap!!, beforeDayMap!!, afterDayMap!!, mNowCalendar!!)
        calendarListView.adapter = adapter
    }

    /**
     * カレンダーの初期化をします。
     */
    private fun initCalendar() {
        mDisplayYear = mNowCalendar!!.get(Calendar.YEAR)
        mDisplayMonth = mNowCalendar!!.get(Calendar.MONTH)
        // The weekday of the displayed calendar's date, which the skip count below treats as the
        // month's first day.
        val firstDayWeekday = mNowCalendar!!.get(Calendar.DAY_OF_WEEK)
        // 1日にあわせてスタートインデックスを変える
        mSkipCount = if (Calendar.SUNDAY > firstDayWeekday) {
            firstDayWeekday - 1 + 7
        } else {
            // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so this gives the blank cells
            // before day 1 in a Sunday-first week; for example, Wednesday (4) gives 3.
            firstDayWeekday - 1
        }
        // The number of days in the displayed month, for example 29 for February 2020.
        mLastDay = mNowCalendar!!.getActualMaximum(Calendar.DATE)
        // Month -1, or a month past December, is normalised by getFirstCalendar and by Calendar's
        // lenient set in the loop; for example, January 2020 gives December 2019 here.
        beforeDayMap = getCalendarMap(mDisplayMonth - 1, mDisplayMonth, mDisplayYear, true)
        dayMap = getCalendarMap(mDisplayMonth, mDisplayMonth + 1, mDisplayYear, false)
        afterDayMap = getCalendarMap(mDisplayMonth + 1, mDisplayMonth + 2, mDisplayYear, false)
    }

    /**
     * 指定した月から、指定した月までの日ごとのマップを取得する
     * @param targetFromMonth 開始月
     * @param targetToMonth 終了月
     * @param year 年
     * @param reversalFlg trueなら日付の降順のマップにする
     */
    private fun getCalendarMap(targetFromMonth: Int, targetToMonth: Int, year: Int, reversalFlg: Boolean): TreeMap<Int, MutableList<ResultListEntityDB>> {
        // いったんデータをそろえる
        val realmWrapper = RealmWrapper(context)
        // In descending mode, iterating the map yields the last day first.
        val tempMap = if (reversalFlg) TreeMap<Int, MutableList<ResultListEntityDB>>(Comparator { m, n -> m.compareTo(n) * -1 }) else TreeMap<Int, MutableList<ResultListEntityDB>>()
        val nowCalendar = getFirstCalendar(targetFromMonth, year)
        val lastDay = nowCalendar.getActualMaximum(Calendar.DATE)
        // use closes the Realm after the query, and copyFromRealm detaches the results so they
        // stay readable once it is closed.
        val result = realmWrapper.realm.use {
            // between is inclusive at both ends, so a record at exactly midnight on the first of
            // targetToMonth is fetched but falls into no day below; results come newest first.
            it.copyFromRealm(it.where(ResultListEntityDB::class.java).between("created", getFirstCalendar(targetFromMonth, year).time, getFirstCalendar(targetToMonth, year).time).findAllSorted("created", Sort.DESCENDING))
        }
        // Every day gets a key, holding an empty list when no record falls on it.
        for (i in 1..lastDay) {
            val dayList = ArrayList<ResultListEntityDB>()
            val todayFrom = Calendar.getInstance()
            todayFrom.set(year, targetFromMonth, i, 0, 0, 0)
            todayFrom.set(Calendar.MILLISECOND, 0)
            val todayTo = Calendar.getInstance()
            todayTo.set(year, targetFromMonth, i, 0, 0, 0)
            todayTo.set(Calendar.MILLISECOND, 0)
            todayTo.add(Calendar.DATE, 1)
            // The range is half-open, from midnight to the next midnight, and filter keeps the
            // descending order, so each day's list is newest first.
            result.filter { todayFrom.time <= it.created && todayTo.time > it.created }.forEach {
                dayList.add(it)
            }
            tempMap.put(i, dayList)
        }
        return tempMap
    }

    /**
     * 引数から日時オブジェクトを生成します。
     */
    private fun getFirstCalendar(targetMonth: Int, targetYear: Int): Calendar {
        // 対象取得
        val c = Calendar.getInstance()
        var month = targetMonth
        var year = targetYear
        // For example, (-1, 2020) becomes December 2019.
        if (month < 0) {
            month = 11
            year--
        }
        // For example, (13, 2020) becomes February 2021, while 12 is left to Calendar's lenient
        // handling, which rolls it into January of the next year.
        if (month >= 13) {
            month = 1
            year++
        }
        c.set(year, month, 1, 0, 0, 0)
        // Clearing milliseconds puts the bound at exactly midnight, matching the per-day bounds in
        // getCalendarMap.
        c.set(Calendar.MILLISECOND, 0)
        return c
    }
}
