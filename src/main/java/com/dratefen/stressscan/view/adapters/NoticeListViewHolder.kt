/*
 * Holds a notice card's layout, title, image and date views. Each is looked up once by id when the
 * holder is built, so binding does not search the view tree again.
 */
package com.dratefen.stressscan.view.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.dratefen.stressscan.R
import com.dratefen.stressscan.view.widgets.PicassoImageView

class NoticeListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    lateinit var mNoticeLayout: View
    lateinit var mNoticeTitle: TextView
    lateinit var mNoticeImage: PicassoImageView
    lateinit var mNoticeDay: TextView

    init {
        // No cast is needed here because the field's type is plain View.
        this.mNoticeLayout = itemView.findViewById(R.id.ly_notice_card)
        this.mNoticeTitle = itemView.findViewById(R.id.tv_notice_title) as TextView
        this.mNoticeImage = itemView.findViewById(R.id.iv_notice_image) as PicassoImageView
        this.mNoticeDay = itemView.findViewById(R.id.tv_notice_date) as TextView
    }

}
