/*
 * Binds a list of notice entries to recycled card views, filling each card with a square-cropped
 * thumbnail loaded through Picasso, a title, a reformatted creation date and a click handler. The
 * row count and every bound row are read from the list passed in at construction. The adapter
 * never changes that list. A tap sends the card's link and title to the callback. The link may
 * carry a uid query parameter. The call also passes a flag chosen from the entry's showWebview
 * value.
 */
package com.dratefen.stressscan.view.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.DateFormatUtil
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.entity.NoticeEntity
import com.dratefen.stressscan.view.widgets.CropSquareTransformation
import com.dratefen.stressscan.view.widgets.PicassoImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.lang.ref.WeakReference
import kotlin.properties.Delegates

class NoticeAdapter(context: Context, noticeList: List<NoticeEntity>, listener: noticeCallback, metrics: DisplayMetrics) : RecyclerView.Adapter<NoticeListViewHolder>() {

    private var mContext: Context by Delegates.notNull()
    private var mNoticeList: List<NoticeEntity> by Delegates.notNull()
    private var mListener: noticeCallback by Delegates.notNull()
    private lateinit var mMetrics: DisplayMetrics

    /**
     * Receives card taps; from this adapter flg is always 1 or 2.
     */
    interface noticeCallback {
        fun sendURL(url: String?, title: String?, flg: Int)
    }

    init {
        mContext = context
        mNoticeList = noticeList
        mListener = listener
        mMetrics = metrics
    }

    override fun getItemCount(): Int {
        return mNoticeList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): NoticeListViewHolder? {
        val v = LayoutInflater.from(mContext).inflate(R.layout.card_notice, parent, false)
        return NoticeListViewHolder(v)
    }

    override fun onBindViewHolder(vh: NoticeListViewHolder, position: Int) {
        // The old bitmap is cleared first, so a recycled holder does not show the previous row's
        // thumbnail while the new one loads.
        vh.mNoticeImage.setImageBitmap(null)
        val ref = WeakReference<PicassoImageView>(vh.mNoticeImage)
        // Pick the thumbnail variant by screen density
        var imageUrl: String? = null
        // The standard constants are 240 for DENSITY_HIGH and 160 for DENSITY_MEDIUM. So 320 or
        // 480 dpi uses thumbImage, exactly 160 uses thumbnail3x, and any other value, such as 120
        // or 213, falls to thumbnail2x.
        if (mMetrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            imageUrl = mNoticeList[position].thumbImage
        } else if (mMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            imageUrl = mNoticeList[position].thumbnail3x
        } else {
            imageUrl = mNoticeList[position].thumbnail2x
        }
        // With no URL no load is started, and a load still running for this recycled view is
        // cancelled, so the view stays cleared.
        if (imageUrl != null) {
            // into(Target) hands the cropped bitmap to the view's Target callbacks, so the cast
            // needs PicassoImageView to implement Picasso's Target.
            Picasso.with(mContext)
                    .load(imageUrl)
                    .transform(CropSquareTransformation())
                    .into(ref.get() as Target)
        } else {
            Picasso.with(mContext).cancelRequest(ref.get() as Target)
        }
        vh.mNoticeTitle.text = mNoticeList[position].title
        // The created string is parsed into a date and then written back out in format4 for
        // display.
        vh.mNoticeDay.text = DateFormatUtil.getFormatDateToStr(DateFormatUtil.format4, DateFormatUtil.getDateFromString(mNoticeList[position].created))
        var url = mNoticeList[position].url
        // A null uidRequired counts as false. When it is true, the stored id is appended, so
        // "notice/5" with id 42 becomes "notice/5?uid=42".
        if (mNoticeList[position].uidRequired != null) {
            if (mNoticeList[position].uidRequired!!) {
                url += "?uid=" + SharedPreferencesUtil.getMeId(mContext)
            }
        }
        // The listener captures the url and the position from this bind, and reads showWebview
        // only when the card is tapped.
        vh.mNoticeLayout.setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View) {
                // flg 1: open in the in-app WebView, 2: open otherwise
                if (mNoticeList[position].showWebview as Boolean) {
                    mListener.sendURL(url, mNoticeList[position].title, 1)
                } else {
                    mListener.sendURL(url, mNoticeList[position].title, 2)
                }
            }

        })
    }

}
