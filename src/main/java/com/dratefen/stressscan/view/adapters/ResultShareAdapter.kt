/*
 * Shows share targets as icon-and-label cards. Three parallel lists, all indexed by the same
 * position, supply each card's package name, icon and label. Tapping the icon reports that package
 * name to the callback. The row count comes only from the package-name list, so the icon and label
 * lists must hold at least as many entries for binding to stay within their bounds.
 */
package com.dratefen.stressscan.view.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dratefen.stressscan.R

class ResultShareAdapter(private val mContext: Context, private val mPackageNameList: ArrayList<String>, private val mIconDrawableList: ArrayList<Drawable>, private val mIconLabelList: ArrayList<String>, private val mListener: resultShareCallback) : RecyclerView.Adapter<ResultShareListViewHolder>() {

    interface resultShareCallback {
        fun onClick(packageName: String)
    }

    override fun getItemCount(): Int {
        return mPackageNameList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ResultShareListViewHolder? {
        val v = LayoutInflater.from(mContext).inflate(R.layout.card_result_share, parent, false)
        return ResultShareListViewHolder(v)
    }

    override fun onBindViewHolder(vh: ResultShareListViewHolder, position: Int) {
        vh.mIconImage.setImageDrawable(mIconDrawableList[position])
        // Only the icon gets a click listener; the label text is not clickable.
        vh.mIconImage.setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View) {
                mListener.onClick(mPackageNameList[position])
            }
        })
        vh.mIconText.text = mIconLabelList[position]
    }
}
