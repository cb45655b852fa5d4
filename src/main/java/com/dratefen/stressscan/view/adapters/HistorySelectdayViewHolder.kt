/*
 * Caches the views of one select-day history row so an adapter can fill them without repeated
 * lookups.
 */
package com.dratefen.stressscan.view.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dratefen.stressscan.R

class HistorySelectdayViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    var mSelectDayLayout: View? = itemView.findViewById<View>(R.id.ly_history_selectday)
    /**
     * These casts throw during construction if the layout lacks the id or holds another view type
     * there.
     */
    var mSelectDayFace: ImageView? = itemView.findViewById<View>(R.id.iv_history_selectday_face) as ImageView
    var mSelectDayStressText: TextView? = itemView.findViewById<View>(R.id.tv_history_selectday_stress) as TextView
    var mSelectDayNewTag: TextView? = itemView.findViewById<View>(R.id.tv_history_selectday_tag) as TextView
    var mSelectDayDate: TextView? = itemView.findViewById<View>(R.id.tv_history_selectday_date) as TextView
}
