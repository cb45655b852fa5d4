/*
 * Hides the soft keyboard, either on request or whenever a touch lands on a given parent view,
 * which then takes focus.
 */
package com.dratefen.stressscan.controller.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtil {

    fun closeKeyboard(context: Context, v: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun parentTouch(context: Context, parentView: View?) {
        // A null parentView leaves nothing attached.
        parentView?.setOnTouchListener(View.OnTouchListener { v, _ ->
            closeKeyboard(context, v)
            v.requestFocus()
            // Returning false leaves the touch unconsumed, so the view's normal touch handling
            // still runs.
            false
        })
    }

}
