/*
 * Caches the label text view and the icon image view of a share card, found by id once when the
 * holder is built, for ResultShareAdapter to fill.
 */
package com.dratefen.stressscan.view.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dratefen.stressscan.R

class ResultShareListViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    lateinit var mIconText: TextView
    lateinit var mIconImage: ImageView

    init {
        this.mIconText = itemView.findViewById(R.id.tv_result_share_icon) as TextView
        this.mIconImage = itemView.findViewById(R.id.iv_result_share_icon) as ImageView
    }

}
