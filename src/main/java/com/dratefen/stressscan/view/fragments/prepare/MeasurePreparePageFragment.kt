/*
 * Shows one page of the measurement preparation guide: an image and a caption chosen by a page
 * index. newInstance stores the index in the arguments bundle, and onAttach keeps the host
 * context. Each onStart reads the index back and fills the inflated layout, so the fragment must
 * be created through newInstance and attached before it starts.
 */
package com.dratefen.stressscan.view.fragments.prepare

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

class MeasurePreparePageFragment : Fragment() {
    companion object {
        /**
         * The index is stored under the same key that onStart reads. Only indexes 0 to 3 have
         * content.
         */
        fun newInstance(page: Int): MeasurePreparePageFragment {
            val fragment = MeasurePreparePageFragment()
            val bundle = Bundle()
            bundle.putInt("measure_prepare_page", page)
            fragment.arguments = bundle
            return fragment
        }
    }
    private var mPage = 0
    private lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_measure_prepare_page, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Read from the arguments on every start, which relies on newInstance having set the
        // bundle.
        mPage = arguments.getInt("measure_prepare_page")

        // onCreateView must have returned the inflated layout, since the view is forced non-null
        // here.
        initView(view!!)
    }

    private fun initView(view: View) {
        var bitmap: Bitmap? = null
        var message: String? = null
        // Each index picks a tutorial image and its message; for example, page 2 shows
        // photo_titorial_3 with the page 3 message. Any other index leaves both null, so the image
        // is cleared and the text is empty.
        when (mPage) {
            0 -> {
                bitmap = BitmapFactory.decodeResource(mContext.resources, R.drawable.photo_titorial_1)
                message = mContext.resources.getString(R.string.measure_prepare_page1_message)
            }
            1 -> {
                bitmap = BitmapFactory.decodeResource(mContext.resources, R.drawable.photo_titorial_2)
                message = mContext.resources.getString(R.string.measure_prepare_page2_message)
            }
            2 -> {
                bitmap = BitmapFactory.decodeResource(mContext.resources, R.drawable.photo_titorial_3)
                message = mContext.resources.getString(R.string.measure_prepare_page3_message)
            }
            3 -> {
                bitmap = BitmapFactory.decodeResource(mContext.resources, R.drawable.photo_titorial_4)
                message = mContext.resources.getString(R.string.measure_prepare_page4_message)
            }
        }

        (view.findViewById(R.id.iv_measure_prepare_page_image) as ImageView).setImageBitmap(bitmap)
        (view.findViewById(R.id.tv_measure_prepare_page_text) as TextView).text = message
    }
}
