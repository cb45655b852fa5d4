/*
 * Last page of the measurement preparation guide, holding a start button that reports back to the
 * host. onAttach keeps the context and casts it to prepareInterface. The button's click handler
 * then calls onComplete on that cached listener.
 */
package com.dratefen.stressscan.view.fragments.prepare

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dratefen.stressscan.R

class MeasurePreparePageLastFragment : Fragment() {

    companion object {
        fun newInstance(): MeasurePreparePageLastFragment {
            val fragment = MeasurePreparePageLastFragment()
            return fragment
        }
    }
    private var mListener : prepareInterface? = null
    private lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // Resolves the listener as soon as the host is attached, before any click can happen.
        getListener()
    }

    private fun getListener(): prepareInterface {
        // The cast runs only while no listener is cached. Later calls return the stored one.
        if (mListener == null) {
            try {
                mListener = mContext as prepareInterface
            } catch (ex: ClassCastException) {
                ex.printStackTrace()
            }
        }
        return mListener!!
    }

    /**
     * Implemented by the host context to learn that the user has finished the preparation pages.
     */
    interface prepareInterface {
        fun onComplete()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_measure_prepare_page_last, container, false)
    }

    override fun onStart() {
        super.onStart()

        initView(view!!)
    }

    private fun initView(view: View) {
        view.findViewById<View>(R.id.bt_measure_prepare_start).setOnClickListener {
            // Safe call, so a tap with no listener stored does nothing.
            mListener?.onComplete()
        }
    }

}
