/*
 * Lists per-tag stress averages as colored cards, followed by one blank spacer row. Each
 * ResultTagList becomes a card colored by its truncated average stress. The card is labeled from
 * the TagData in mTagInfo whose id matches tagNo, or with the overall-average text when tagNo is
 * 0. getItemViewType, onCreateViewHolder and onBindViewHolder all split rows on position <
 * mList.size, which keeps the spacer holder, whose view fields stay unset, from being bound.
 */
package com.dratefen.stressscan.view.adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.MeasureUtil
import com.dratefen.stressscan.model.data.TagData
import com.dratefen.stressscan.view.fragments.history.TagTabFragment

class HistoryTabTagListAdapter(
    val mContext: Context,
    val mTagInfo: ArrayList<TagData>,
    val mList: ArrayList<TagTabFragment.ResultTagList>): RecyclerView.Adapter<HistoryTabTagListAdapter.HistoryTabTagListViewHolder>() {

    /**
     * View type of the single trailing spacer row; it must differ from VIEWTYPE_AVERAGE, which is
     * 0, for onCreateViewHolder to tell the rows apart.
     */
    private val VIEWTYPE_MARGIN = 1
    private var VIEWTYPE_AVERAGE = 0

    class HistoryTabTagListViewHolder(val mItemView: View, val mContext: Context): RecyclerView.ViewHolder(mItemView) {

        companion object {
            fun instanceForAverageView(itemView: View, context: Context): HistoryTabTagListViewHolder {
                val instance = HistoryTabTagListViewHolder(itemView, context)
                instance.mTagIcon = itemView.findViewById<View>(R.id.iv_history_list_tag) as ImageView
                instance.mTagText = itemView.findViewById<View>(R.id.tv_history_list_tag) as TextView
                instance.mStressText = itemView.findViewById<View>(R.id.tv_history_list_stress) as TextView
                instance.mStressIcon = itemView.findViewById<View>(R.id.iv_history_list_stress) as ImageView
                instance.mHeartText = itemView.findViewById<View>(R.id.tv_history_list_heart) as TextView
                instance.mCountText = itemView.findViewById<View>(R.id.tv_history_list_count) as TextView

                return instance
            }

            /**
             * Leaves the lateinit fields unset, so configureAverageView must never run on this
             * holder; touching them would throw UninitializedPropertyAccessException.
             */
            fun instanceForMargin(itemView: View, context: Context): HistoryTabTagListViewHolder {
                return HistoryTabTagListViewHolder(itemView, context)
            }
        }

        private lateinit var mTagIcon: ImageView
        private lateinit var mTagText: TextView
        private lateinit var mStressText: TextView
        private lateinit var mStressIcon: ImageView
        private lateinit var mHeartText: TextView
        private lateinit var mCountText: TextView

        public fun configureAverageView(tagData: TagTabFragment.ResultTagList, tagInfo: ArrayList<TagData>) {
            // MeasureUtil maps the stress level to color resource ids, which are resolved here to
            // ARGB ints; toInt truncates, so an average of 3.9 picks the colors for 3.
            val backColor = ContextCompat.getColor(mContext, MeasureUtil.getStressColorTabBack(tagData.averageStress.toInt()))
            val color = ContextCompat.getColor(mContext, MeasureUtil.getStressColor(tagData.averageStress.toInt()))

            mItemView.setBackgroundColor(backColor)

            if (tagData.tagNo == 0) {
                //総合平均の場合
                mTagIcon.visibility = View.GONE
                mTagText.text = mContext.resources.getString(R.string.history_all_average)
            }
            else {
                mTagIcon.visibility = View.VISIBLE
                // If no TagData has this id, the label and icon stay empty. If several match, the
                // last one wins.
                mTagText.text = ""
                // Clearing first matters because holders are recycled: without it, a row whose tag
                // has no match would show the previous row's label and icon.
                mTagIcon.setImageDrawable(null)
                tagInfo.forEach {
                    if (it.id == tagData.tagNo) {
                        mTagText.text = it.labelString
                        mTagIcon.setImageResource(it.iconResID)
                        mTagIcon.setColorFilter(color)
                    }
                }
            }
            mTagText.setTextColor(color)
            mStressText.setTextColor(color)
            // One decimal place, e.g. 42.36 becomes 42.4; the width 2 never pads, since the output
            // is always at least three characters.
            mStressText.text = "%2.1f".format(tagData.averageStress)
            mStressIcon.setColorFilter(color)
            mHeartText.text = "%2.1f".format(tagData.averageHeart)
            // The count is passed as a format argument of the string resource, so that resource
            // must contain a placeholder for it.
            mCountText.text = mContext.resources.getString(R.string.history_analysis_count,tagData.count)
        }
    }

    override fun getItemCount(): Int {
        // One extra position past the data holds the spacer row, so an empty mList still yields
        // one item.
        return mList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        if(position < mList.size) {
            return VIEWTYPE_AVERAGE
        }
        return VIEWTYPE_MARGIN
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): HistoryTabTagListViewHolder? {

        when(viewType) {
            VIEWTYPE_AVERAGE -> {
                val view = LayoutInflater.from(mContext).inflate(R.layout.card_history_tab_tag, parent, false)
                return HistoryTabTagListViewHolder.instanceForAverageView(view, mContext)
            }
            VIEWTYPE_MARGIN -> {
                val view = View(mContext)
                // Converts 80dp to pixels, e.g. a density of 2.0 gives 160 px of blank space under
                // the last card.
                val margin = (80 * mContext.resources.displayMetrics.density).toInt()
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, margin)
                return HistoryTabTagListViewHolder.instanceForMargin(view, mContext)
            }
        }
        // Reached only for a view type other than the two above, which getItemViewType never
        // returns.
        return null
    }

    override fun onBindViewHolder(vh: HistoryTabTagListViewHolder?, position: Int) {
        // Same boundary as getItemViewType, so the spacer holder is never configured and nothing
        // is bound for it.
        if (position < mList.size) {
            vh?.configureAverageView(mList[position], mTagInfo)
        }
    }
}
