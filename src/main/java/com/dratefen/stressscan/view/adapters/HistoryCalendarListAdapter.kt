/*
 * Fills a fixed 42-cell month grid. The first mSkipCount cells take days from beforeDayMap, the
 * next mLastDay cells take days 1 to mLastDay from dayMap, and the rest take days from
 * afterDayMap. Each bound cell shows its day number and, when that day has results, a face picked
 * from the highest stressLevel. Tapping a cell sends its date and its results, or an empty list,
 * to EventUtil.SelectDay.
 */
package com.dratefen.stressscan.view.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.EventUtil
import com.dratefen.stressscan.controller.utils.MeasureUtil
import com.dratefen.stressscan.model.db.ResultListEntityDB

import java.util.Calendar
import java.util.TreeMap

/**
 * mNowCalendar supplies the year and month of the dayMap days, and the two neighbour maps are read
 * in their own key order.
 */
class HistoryCalendarListAdapter(val mContext: Context,
                                 val mBoxWidth: Int,
                                 val mBoxHeight: Int,
                                 val mSkipCount: Int,
                                 val mLastDay: Int,
                                 val dayMap: TreeMap<Int, MutableList<ResultListEntityDB>>,
                                 val beforeDayMap: TreeMap<Int, MutableList<ResultListEntityDB>>,
                                 val afterDayMap: TreeMap<Int, MutableList<ResultListEntityDB>>,
                                 val mNowCalendar: Calendar
) : RecyclerView.Adapter<HistoryCalendarListViewHolder>() {

    // The day of the current month and the index among next-month days of the cell being bound
    private var nextMonthDay: Int = 0
    private var nowDay: Int = 1

    override fun getItemCount(): Int {
        //6行7列42ます固定
        return 42
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): HistoryCalendarListViewHolder? {
        val v: View = LayoutInflater.from(mContext).inflate(R.layout.card_history_calendar, parent, false)

        return HistoryCalendarListViewHolder(v)
    }

    override fun onBindViewHolder(vh: HistoryCalendarListViewHolder?, position: Int) {
        // Every cell is given the fixed box size again on each bind, whatever layout params the
        // inflated view had.
        vh!!.mDayLayout!!.layoutParams = ViewGroup.LayoutParams(mBoxWidth, mBoxHeight)
        var day = 0
        var year  = 0
        var month = 0

        var list = mutableListOf<ResultListEntityDB>()
        // Both follow from the position, so a cell bound again shows its own date.
        nowDay = position - mSkipCount + 1
        nextMonthDay = position - mSkipCount - mLastDay
        if (mSkipCount > position) {
            var i = 0
            for ((key, value) in beforeDayMap) {
                // Counts back from the first day: with mSkipCount 3, position 2 takes the map's
                // first entry and position 0 takes its third.
                if ((mSkipCount - position - 1) == i) {
                    vh.mDayText!!.text = key.toString()
                    day = key
                    list = value
                    year = mNowCalendar.get(Calendar.YEAR)
                    // In January this is -1, and the lenient Calendar from getInstance rolls it
                    // back to December of the previous year when the cell is tapped, just as month
                    // 12 rolls into January of the next year below.
                    month = mNowCalendar.get(Calendar.MONTH) - 1
                    break
                }
                i++
            }
        } else if (mLastDay < nowDay) {
            var i = 0
            for ((key, value) in afterDayMap) {
                // nextMonthDay is 0 for the cell right after mLastDay: with mSkipCount 3 and
                // mLastDay 30, position 33 takes the first entry.
                if (nextMonthDay == i) {
                    vh.mDayText!!.text = key.toString()
                    day = key
                    list = value
                    year = mNowCalendar.get(Calendar.YEAR)
                    month = mNowCalendar.get(Calendar.MONTH) + 1
                    break
                }
                i++
            }
            nextMonthDay++
        } else {
            vh.mDayText!!.text = nowDay.toString()
            // The !! needs dayMap to hold a list, even an empty one, for every day from 1 to
            // mLastDay.
            list = dayMap[nowDay]!!
            day = nowDay
            year = mNowCalendar.get(Calendar.YEAR)
            month = mNowCalendar.get(Calendar.MONTH)
            nowDay++
        }


        if (list.size > 0) {
            // Because it starts at 0, the face reflects the highest stressLevel in the list, and a
            // list with only negative levels counts as 0.
            var maxStress = 0
            for (stress in list) {
                if (maxStress < stress.stressLevel as Int) maxStress = (stress.stressLevel as Int)
            }

            vh.mDayFaceImage!!.setImageBitmap(
                    BitmapFactory.decodeResource(mContext.resources,
                            MeasureUtil.getStressCalendarFaceImage(maxStress)))
            // The listener captures this bind's date and list, and cal.set keeps the current time
            // of day that getInstance filled in.
            vh.mDayLayout!!.setOnClickListener {
                val cal = Calendar.getInstance()
                cal.set(year, month, day)
                EventUtil.SelectDay(cal.time, list)
            }
        } else {
            vh.mDayFaceImage!!.setImageBitmap(null)
            vh.mDayLayout!!.setOnClickListener {
                val cal = Calendar.getInstance()
                cal.set(year, month, day)
                EventUtil.SelectDay(cal.time, mutableListOf())
            }
        }

    }
}
