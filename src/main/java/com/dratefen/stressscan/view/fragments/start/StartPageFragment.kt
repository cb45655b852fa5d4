/*
 * Shows one page of an intro sequence, picking an image, title, message and title color by page
 * index. The index is stored in the fragment arguments by newInstance and read back in onStart.
 * onAttach must run before onStart so the stored context is set when the views are filled.
 */
package com.dratefen.stressscan.view.fragments.start

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.dratefen.stressscan.R

@Suppress("DEPRECATION")
class StartPageFragment : Fragment() {
    companion object {
        /**
         * Pages 0 and 1 have content; any other index leaves the image, title and message null.
         */
        fun newInstance(page: Int): StartPageFragment {
            val fragment = StartPageFragment()
            val args = Bundle()
            args.putInt("start_page", page)
            fragment.arguments = args
            return fragment
        }
    }

    private var mPage: Int = 0
    private lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater?.inflate(R.layout.fragment_start_page, container, false)

    override fun onStart() {
        super.onStart()
        // This runs on every onStart, so the views are refilled (and the bitmap decoded again)
        // each time the fragment becomes visible. The `view!!` relies on onCreateView having
        // returned an inflated view.
        mPage = arguments.getInt("start_page")
        initView(view!!)
    }

    private fun initView(view: View) {
        var image: Bitmap? = null
        var title: String? = null
        var message: String? = null
        // Page 0's color is the fallback, so an unknown index still gets a title color while the
        // image, title and message are set to null.
        var colorTitle: Int = mContext.resources.getColor(R.color.start_page1)

        when (mPage) {
            0 -> {
                // Decodes the whole drawable into a new Bitmap on each call rather than reusing a
                // cached one.
                image = BitmapFactory.decodeResource(mContext.resources, R.drawable.photo_install_1)
                title = mContext.resources.getString(R.string.start_killerstress_title)
                message = mContext.resources.getString(R.string.start_killerstress_message)
                colorTitle = mContext.resources.getColor(R.color.start_page1)
            }

            1 -> {
                image = BitmapFactory.decodeResource(mContext.resources, R.drawable.photo_install_2)
                title = mContext.resources.getString(R.string.start_camera_title)
                message = mContext.resources.getString(R.string.start_camera_message)
                colorTitle = mContext.resources.getColor(R.color.start_page2)
            }
        }

        (view.findViewById(R.id.iv_start_page_image) as ImageView).setImageBitmap(image)

        (view.findViewById(R.id.tv_start_page_title) as TextView).let {
            it.text = title
            it.setTextColor(colorTitle)
        }

        (view.findViewById(R.id.tv_start_page_message) as TextView).let {
            it.text = message
        }
    }
}
