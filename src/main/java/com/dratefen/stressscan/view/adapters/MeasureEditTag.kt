/*
 * Supplies tag cards to an AdapterView: each position shows a tag from tagDataList with its icon
 * and label, and tapping the icon toggles its selection and reports the change to the
 * MeasureTagCallback. When tagAddFlg is set, the last position is instead an add card. Tapping it
 * opens a dialog for a new tag name, sends the name to StressScanApi.registerTag and passes the
 * returned TagEntity to the same callback. Selection state lives in the icon views, and
 * nowSelectedList only seeds it at bind time; this adapter never changes tagDataList or
 * nowSelectedList.
 */
package com.dratefen.stressscan.view.adapters

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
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

import timber.log.Timber

/**
 * The item count comes from tagSize, not from tagDataList, so the caller must keep the two
 * consistent; nowSelectedList holds the ids of tags that start out selected.
 */
class MeasureEditTag(
        val mActivity: Activity,
        private val tagSize: Int,
        val tagDataList: ArrayList<TagData>,
        private val nowSelectedList: ArrayList<Int>,
        private val tagAddFlg: Boolean,
        val mListener: MeasureTagAdapter.MeasureTagCallback)
    : BaseAdapter() {

    private val layoutID: Int = R.layout.card_measure_tag


    override fun getCount(): Int = tagSize

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * A recycled convertView is bound again for this position, as a freshly inflated one is: icon,
     * title, title colour, selection and listener.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        // Passing false attaches the inflated card to nothing, leaving the AdapterView to add it
        // to parent.
        val view: View = convertView ?: LayoutInflater.from(mActivity).inflate(layoutID, parent, false)
        run {
            // A new holder is built on every bind, recycled or not, and stored on view.tag at the
            // end.
            val holder = ViewHolder()
            holder.mTagTitle = view.findViewById<View>(R.id.tv_measure_tag_name) as TextView
            holder.mTagIcon = view.findViewById<View>(R.id.iv_measure_tag_icon) as SwitchColorImageView
            // A recycled card may still be selected from the position it showed before.
            holder.mTagIcon.setSelectedAndColor(false)


            /* Add Tag Check */
            if (tagAddFlg && position == tagSize - 1) {
                holder.mTagIcon.setImageResource(R.drawable.ic_tag_add)
                holder.mTagIcon.setOnClickListener {

                    /* Custom AlertDialog */
                    val tagView = LayoutInflater.from(mActivity).inflate(R.layout.alert_tag_add, null)

                    val tagEditText = tagView.findViewById<View>(R.id.et_measure_tag_add) as AppCompatEditText
                    // This stays null until the dialog is shown, so the watcher's safe calls do
                    // nothing before then.
                    var positiveButton: Button? = null
                    tagEditText.addTextChangedListener(object : TextWatcher {
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // An empty field greys the positive button and any text, even one
                            // character, colours it with the accent.
                            if (s?.length == 0) {
                                positiveButton?.setTextColor(mActivity.resources.getColor(R.color.sub_text_color))
                            } else {
                                positiveButton?.setTextColor(mActivity.resources.getColor(R.color.colorAccent))
                            }
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                        }

                        override fun afterTextChanged(s: Editable?) {

                        }

                    })

                    val alertDialog = AlertDialog.Builder(mActivity)
                    alertDialog.setTitle(mActivity.resources.getString(R.string.tag_common_add_title))
                    // With a null listener, the click handler is set on the button itself once the
                    // dialog is shown; that handler dismisses only when text is present, so the
                    // dialog stays open after a tap on an empty field.
                    alertDialog.setPositiveButton(mActivity.resources.getString(R.string.tag_add_positive), null)
                    alertDialog.setNegativeButton(mActivity.resources.getString(R.string.tag_add_negative)
                    ) { dialog, _ -> dialog.dismiss() }

                    alertDialog.setView(tagView)

                    val dialog = alertDialog.create()
                    // getButton returns the button only once the dialog exists on screen, which is
                    // why the lookup waits for the show event.
                    dialog.setOnShowListener {
                        positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)!!
                        positiveButton!!.setTextColor(mActivity.resources.getColor(R.color.sub_text_color))

                        positiveButton!!.setOnClickListener {
                            if (tagEditText.text.isNotEmpty()) {
                                dialog.dismiss()
                                // When offline, no request is sent and only the error dialog
                                // appears.
                                if (!NetworkErrorDialog.checkNetwork(mActivity)) {
                                    networkError()
                                } else {
                                    // The request is built with the stored user id and the typed
                                    // name; it runs on a new thread and its results arrive on the
                                    // main thread, where listener and dialog calls are allowed.
                                    StressScanModel.getRestAdapter().create(StressScanApi::class.java)
                                            .registerTag(
                                                    hashMapOf(
                                                            "user" to SharedPreferencesUtil.getMeId(mActivity),
                                                            "tag_name" to tagEditText.text.toString()))
                                            .subscribeOn(Schedulers.newThread())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(object : Observer<TagEntity> {
                                                override fun onNext(tagEntity: TagEntity?) {
                                                    // The new tag goes only to the callback; showing it
                                                    // in the grid is left to the listener.
                                                    mListener.addTag(tagEntity!!)
                                                }

                                                override fun onCompleted() {
                                                }

                                                // Failures are logged and shown with the network
                                                // error dialog, as when offline.
                                                override fun onError(e: Throwable?) {
                                                    e?.printStackTrace()
                                                    Timber.e("MeasureEditActivity registerTag error = ${e?.message}", e)
                                                    networkError()
                                                }
                                            })
                                }
                            }
                        }
                    }
                    dialog.show()
                }
                holder.mTagTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.sub_text_color))
                holder.mTagTitle.text = mActivity.resources.getString(R.string.tag_common_add)

            } else {
                // Regular tag cards: position indexes tagDataList directly.
                holder.mTagIcon.setImageResource(tagDataList[position].iconResID)

                /* Not Add Tag Set Selected*/
                holder.mTagIcon.setOnClickListener {
                    // The new state is read back from the icon, so the colour and the callback
                    // (selected or unselected, with customFlg) follow the toggle just made.
                    holder.mTagIcon.setSelectedAndColor(!holder.mTagIcon.isSelected)
                    if (holder.mTagIcon.isSelected) {
                        holder.mTagTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.brand_color_dark))
                        mListener.onClickSelected(tagDataList[position], tagDataList[position].customFlg)
                    } else {
                        holder.mTagTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.sub_text_color))
                        mListener.onClickUnSelect(tagDataList[position], tagDataList[position].customFlg)
                    }
                }

                // The colour is reset first, because a recycled card may still carry the
                // highlighted colour.
                holder.mTagTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.sub_text_color))
                for (it in nowSelectedList) {
                    if (tagDataList[position].id == it) {
                        holder.mTagTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.brand_color_dark))
                        // The icon was cleared at the top of this bind, so this toggle always
                        // selects it; break stops at the first matching id.
                        holder.mTagIcon.setSelectedAndColor(!holder.mTagIcon.isSelected)
                        break
                    }
                }
                holder.mTagTitle.text = tagDataList[position].labelString
            }
            view.tag = holder
        }
        return view
    }

    internal fun networkError() {
        NetworkErrorDialog.showErrorDialog(mActivity, null)
    }

    inner class ViewHolder {
        lateinit var mTagTitle: TextView
        lateinit var mTagIcon: SwitchColorImageView
    }
}
