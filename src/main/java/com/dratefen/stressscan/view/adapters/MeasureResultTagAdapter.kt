/*
 * Fills tag cards for a list-style view, one per position up to tagSize. The id at that position
 * in nowSelectedList is looked up in tagDataList, and a match shows its icon and label in the
 * selected brand colours. A new holder is built on every getView call and stored in the view's
 * tag.
 */
package com.dratefen.stressscan.view.adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.dratefen.stressscan.R
import com.dratefen.stressscan.model.data.TagData
import com.dratefen.stressscan.view.widgets.SwitchColorImageView

class MeasureResultTagAdapter(
    val mContext: Context,
    private val tagSize: Int,
    private val tagDataList: ArrayList<TagData>,
    private val nowSelectedList: ArrayList<Int>
): BaseAdapter() {

    /**
     * The count comes from tagSize rather than from the size of either list.
     */
    override fun getCount(): Int = tagSize

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * No item object is exposed, so callers work from positions and ids.
     */
    override fun getItem(position: Int): Any? = null

    private val layoutID = R.layout.card_measure_tag

    /**
     * A recycled convertView is filled in again for this position, as a freshly inflated one is.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view : View = convertView ?: LayoutInflater.from(mContext).inflate(layoutID, parent, false)
        run {
            val holder = ViewHolder().apply {
                mTagTitle = view.findViewById(R.id.tv_measure_tag_name)
                mTagIcon  = view.findViewById(R.id.iv_measure_tag_icon)
            }
            // nowSelectedList must hold at least tagSize entries. If no TagData matches this id,
            // the card shows the layout defaults, which a recycled card is given back here.
            holder.mTagIcon.setImageDrawable(null)
            holder.mTagIcon.setSelectedAndColor(false)
            holder.mTagTitle.setTextColor(ContextCompat.getColor(mContext, R.color.sub_text_color))
            holder.mTagTitle.text = null
            val tagID = nowSelectedList[position]
            // A linear search by id, where only the first TagData with a matching id is applied.
            for (tagData in tagDataList) {
                if (tagID == tagData.id) {
                    holder.mTagIcon.setImageResource(tagData.iconResID)
                    holder.mTagIcon.setSelectedAndColor(true)
                    holder.mTagTitle.setTextColor(ContextCompat.getColor(mContext, R.color.brand_color_dark))
                    holder.mTagTitle.text = tagData.labelString
                    break
                }
            }
            view.tag = holder

        }

        return view

    }

    /**
     * Caches the card's icon and title views, and getView assigns both before it uses either.
     */
    private inner class ViewHolder {
        lateinit var mTagIcon: SwitchColorImageView
        lateinit var mTagTitle: TextView
    }
}
