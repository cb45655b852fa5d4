/*
 * Forwards any tap on the view it is attached to to the delegate's onCloseIconTapped.
 */
package com.dratefen.ppglib

import android.view.View

/**
 * 閉じるアイコンのタップを通知するリスナー
 * @param delegate PPGViewDelegate
 */
internal class CloseIconClickListener(private val delegate: PPGViewDelegate) : View.OnClickListener {
    /**
     * タップの通知
     */
    override fun onClick(view: View?) {
        delegate.onCloseIconTapped()
    }
}
