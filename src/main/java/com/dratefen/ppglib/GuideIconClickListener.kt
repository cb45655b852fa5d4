/*
 * Forwards any tap on the view it is attached to to the delegate's onGuideIconTapped.
 */
package com.dratefen.ppglib

import android.view.View

/**
 * ガイドアイコンのタップを通知するリスナー
 * @param delegate PPGViewDelegate
 */
internal class GuideIconClickListener(private val delegate: PPGViewDelegate) : View.OnClickListener {
    /**
     * タップの通知
     */
    override fun onClick(view: View?) {
        delegate.onGuideIconTapped()
    }
}
