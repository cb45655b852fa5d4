/*
 * Looks up the container, day number text and face image of one calendar cell once, so the list
 * adapter can set them on every bind without searching the view again.
 */
package com.dratefen.stressscan.view.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dratefen.stressscan.R

class HistoryCalendarListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var mDayLayout : View? = null
    var mDayText : TextView? = null
    var mDayFaceImage : ImageView? = null

    init {
        mDayLayout = itemView.findViewById(R.id.ly_history_calendar_card)
        mDayText = itemView.findViewById<View>(R.id.tv_history_calendar_card_day) as TextView
        mDayFaceImage = itemView.findViewById<View>(R.id.iv_history_calendar_card_face) as ImageView

    }


}
