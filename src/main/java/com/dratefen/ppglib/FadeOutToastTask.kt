/*
 * Hides the custom toast layout inside PPGView, starting a 200 ms fade from full to zero opacity.
 */
package com.dratefen.ppglib

import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout

/**
 * カスタムトーストをフェードアウトさせるタスク
 */
internal class FadeOutToastTask(private val view: PPGView) : Runnable {

    /**
     * トースト消す処理
     */
    override fun run() {
        val fadeOut = AlphaAnimation(1f, 0f)
        fadeOut.duration = 200L
        view.findViewById<LinearLayout>(R.id.ly_custom_toast).startAnimation(fadeOut)
        // INVISIBLE keeps the toast's space in the layout, unlike GONE.
        view.findViewById<LinearLayout>(R.id.ly_custom_toast).visibility = View.INVISIBLE
    }
}
