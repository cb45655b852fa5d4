/*
 * Animation that resizes a view linearly from its start width and height to the target values. On
 * each step it writes the interpolated size into the view's layout params and requests layout. The
 * ppgView argument is not stored.
 */
package com.dratefen.ppglib

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * ビューの幅と高さを補間して変更するAnimation
 */
class ResizeAnimation(ppgView: PPGView, private val view: View, private val fromWidth: Int, private val toWidth: Int, private val fromHeight: Int, private val toHeight: Int) : Animation() {
    /**
     * 経過率に応じて幅と高さを設定する
     */
    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        // E.g. fromWidth 100, toWidth 300 at interpolatedTime 0.25 gives 150; toInt drops any
        // fraction.
        val width = fromWidth + (toWidth - fromWidth) * interpolatedTime
        val height = fromHeight + (toHeight - fromHeight) * interpolatedTime
        val layoutParams = view.layoutParams
        layoutParams.width = width.toInt()
        layoutParams.height = height.toInt()
        view.requestLayout()
    }

    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)
    }

    override fun willChangeBounds(): Boolean {
        return super.willChangeBounds()
    }
}
