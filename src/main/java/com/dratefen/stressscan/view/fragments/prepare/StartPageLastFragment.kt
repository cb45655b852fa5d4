/*
 * Last start page offering anonymous use or login, and it forwards either choice to the host.
 * onAttach keeps the context and casts it to startInterface. initView wires the two controls to
 * the matching callbacks on that listener.
 */
package com.dratefen.stressscan.view.fragments.prepare

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dratefen.stressscan.R

class StartPageLastFragment : Fragment() {
    companion object {
        fun newInstance(): StartPageLastFragment {
            return StartPageLastFragment()
        }
    }
    private var mListener : startInterface? = null
    private lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // Resolves the listener at attach time so both click handlers can use it.
        getListener()
    }

    private fun getListener(): startInterface {
        if (mListener == null) {
            try {
                mListener = mContext as startInterface
            } catch (ex: ClassCastException) {
                ex.printStackTrace()
            }
        }
        return mListener!!
    }

    /**
     * The host context implements both callbacks, and each is fired by a separate control in the
     * layout.
     */
    interface startInterface {
        fun onAnonymousLogin()
        fun onLogin()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_start_page_last, container, false)
    }

    override fun onStart() {
        super.onStart()

        initView(view!!)
    }

    private fun initView(view: View) {
        view.findViewById<View>(R.id.bt_start_anonymous_login).setOnClickListener {
            mListener?.onAnonymousLogin()
        }
        // The login link is a separate view from the anonymous button, so each tap reaches only
        // its own callback.
        view.findViewById<View>(R.id.tv_start_login).setOnClickListener {
            mListener?.onLogin()
        }
    }
}
