/*
 * Shows a grid of tag cells, each a tag icon and title, and when tagAddFlg is set the last cell
 * becomes an "add" cell. Selection lives in nowSelectedList, a list of tag ids shared with the
 * caller. Taps change that list, and each bind reads it back to colour the cell, while
 * MeasureTagCallback tells the host what changed. The add cell opens a dialog that posts the new
 * tag name to the API on a background thread. The created TagEntity comes back on the main thread
 * through addTag, and network failures show the shared error dialog.
 */
package com.dratefen.stressscan.view.adapters

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.NetworkErrorDialog
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.api.StressScanApi
import com.dratefen.stressscan.model.api.StressScanModel
import com.dratefen.stressscan.model.data.TagData
import com.dratefen.stressscan.model.entity.TagEntity
import com.dratefen.stressscan.view.widgets.SwitchColorImageView

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * タグリスト表示Adapter
 */
class MeasureTagAdapter(private val mActivity: Activity,
                        private val tagSize: Int,
                        private val tagDataList: ArrayList<TagData>,
                        private val nowSelectedList: ArrayList<Int>,
                        private val tagAddFlg: Boolean,
                        private val mListener: MeasureTagCallback
): RecyclerView.Adapter<MeasureTagAdapter.MeasureTagViewHolder>(){

    /**
     * The count comes from tagSize, not from tagDataList. Every non-add position indexes
     * tagDataList, so the list must cover indices 0 to tagSize-2 when the add cell is on; for
     * example tagSize 5 uses indices 0–3 plus the add cell.
     */
    override fun getItemCount(): Int {
        return tagSize
    }


    /**
     * The selection callbacks receive the tag and its customFlg after the icon has toggled. addTag
     * receives the entity the server returned.
     */
    interface MeasureTagCallback {
        fun addTag(value: TagEntity)
        fun onClickSelected(tagData: TagData, customFlg: Boolean)
        fun onClickUnSelect(tagData: TagData, customFlg: Boolean)
    }


    /**
     * attachToRoot is false because RecyclerView attaches the inflated card itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): MeasureTagViewHolder? {
        val v = LayoutInflater.from(mActivity).inflate(R.layout.card_measure_tag, parent, false)
        return MeasureTagViewHolder(v)
    }


    override fun onBindViewHolder(vh: MeasureTagViewHolder, position: Int) {
        // The add cell is only ever the last position; with tagSize 4 and the flag set, position 3
        // is the add cell.
        if (tagAddFlg && position == tagSize - 1) {
            vh.mTagIcon.setImageResource(R.drawable.ic_tag_add)
            // A reused holder may come from a selected tag.
            vh.mTagIcon.setSelectedAndColor(false)
            vh.mTagTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.sub_text_color))

            // Each tap builds a new dialog with its own edit text, so no text carries over between
            // openings.
            fun addTagClick(){
                // The button only exists once the dialog is shown, so this starts as null and is
                // set in the show listener; the watcher uses safe calls for that reason.
                var positiveButton: Button? = null
                val dialogView = LayoutInflater.from(mActivity).inflate(R.layout.alert_tag_add, null)
                val tagEditText = dialogView.findViewById<AppCompatEditText>(R.id.et_measure_tag_add)
                tagEditText.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {}

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    // Only the colour changes here: grey when the field is empty, accent
                    // otherwise. The click check below is what actually blocks an empty name.
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        if (s?.length == 0){
                            positiveButton?.setTextColor(mActivity.resources.getColor(R.color.sub_text_color))
                        } else {
                            positiveButton?.setTextColor(mActivity.resources.getColor(R.color.colorAccent))
                        }
                    }
                })

                val builder = AlertDialog.Builder(mActivity)
                builder.setTitle(mActivity.resources.getString(R.string.tag_common_add_title))
                // A null listener here; the real click handler is set in the show listener below.
                builder.setPositiveButton(mActivity.resources.getString(R.string.tag_add_positive), null)
                builder.setNegativeButton(mActivity.resources.getString(R.string.tag_add_negative), { dialog, _ ->
                    dialog.dismiss()
                })
                builder.setView(dialogView)

                // Show the dialog
                val dialog = builder.create()
                // getButton returns the button only after the dialog is shown, hence this
                // listener.
                dialog.setOnShowListener {
                    positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    positiveButton!!.setTextColor(mActivity.resources.getColor(R.color.sub_text_color))
                    // Replacing the button's listener means the dialog no longer closes on its
                    // own. It closes only when the text is non-empty, so tapping with an empty
                    // field leaves it open.
                    positiveButton!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            if (tagEditText.text.isNotEmpty()){
                                dialog.dismiss()
                                // When offline, no request is made and only the error dialog
                                // appears.
                                if (!NetworkErrorDialog.checkNetwork(mActivity)){
                                    networkError()
                                } else {
                                    // The request sends the stored user id and the typed name. The
                                    // call runs on a new thread, and results are delivered on the
                                    // main thread so the callbacks can touch views.
                                    StressScanModel.getRestAdapter().create(
                                            StressScanApi::class.java).registerTag(
                                            hashMapOf("user" to SharedPreferencesUtil.getMeId(mActivity), "tag_name" to tagEditText.text.toString()))
                                            .subscribeOn(Schedulers.newThread())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(object : Observer<TagEntity> {
                                                override fun onCompleted() {}

                                                // Every failure of the request leads to the same
                                                // generic error dialog.
                                                override fun onError(e: Throwable?) {
                                                    networkError()
                                                }

                                                // The adapter does not insert the new tag itself.
                                                // The host has to update its data, including
                                                // tagSize, and refresh the list.
                                                override fun onNext(tagEntity: TagEntity?) {
                                                    mListener.addTag(tagEntity!!)
                                                }
                                            })
                                }
                            }
                        }
                    })
                }
                dialog.show()
            }

            // Only the icon reacts to taps; the title has no listener.
            vh.mTagIcon.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    addTagClick()
                }
            })
            vh.mTagTitle.text = mActivity.resources.getString(R.string.tag_common_add)

        } else {

            vh.mTagIcon.setImageResource(tagDataList[position].iconResID)
            vh.mTagIcon.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    // The icon toggles before the callback, so the host is told the new state.
                    // nowSelectedList follows, so a later bind of this tag shows the same state.
                    if (vh.mTagIcon.isSelected) {
                        vh.mTagIcon.setSelectedAndColor(false)
                        vh.mTagTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.sub_text_color))
                        // Removes the first entry equal to this tag's id.
                        nowSelectedList.remove(tagDataList[position].id)
                    } else {
                        vh.mTagIcon.setSelectedAndColor(true)
                        vh.mTagTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.brand_color_dark))
                        // Appends without checking, so the list's contents depend on taps and
                        // binds staying in step.
                        nowSelectedList.add(tagDataList[position].id)
                    }
                    // Reads the state that was just set above, so the callback matches the new
                    // selection.
                    if (vh.mTagIcon.isSelected){
                        mListener.onClickSelected(tagDataList[position], tagDataList[position].customFlg)
                    } else {
                        mListener.onClickUnSelect(tagDataList[position], tagDataList[position].customFlg)
                    }
                }
            })
            // Holders are reused, so the icon and title colour are reset here. The selected-id
            // check below can override them.
            vh.mTagIcon.setSelectedAndColor(false)
            vh.mTagTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.sub_text_color))

            //選択状態リストに自分のidが入っているか
            nowSelectedList.any {
                // any stops at the first match, so one matching id is enough to mark the cell
                // selected.
                if (tagDataList[position].id == it) {
                    vh.mTagIcon.setSelectedAndColor(true)
                    vh.mTagTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.brand_color_dark))
                    return@any true
                }
                return@any false
            }
            vh.mTagTitle.text = tagDataList[position].labelString
        }
    }

    /**
     * The error dialog is shown with null as its second argument.
     */
    private fun networkError() {
        NetworkErrorDialog.showErrorDialog(mActivity, null)
    }


    /**
     * The view lookups happen once per holder and are reused across binds.
     */
    class MeasureTagViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        var mTagTitle: TextView = itemView.findViewById(R.id.tv_measure_tag_name)
        var mTagIcon: SwitchColorImageView = itemView.findViewById(R.id.iv_measure_tag_icon)
    }
}
