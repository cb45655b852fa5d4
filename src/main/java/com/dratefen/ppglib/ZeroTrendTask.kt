/*
 * Stateless singleton that adds a zero point to the view's trend.
 */
package com.dratefen.ppglib

internal object ZeroTrendTask : Runnable {
    override fun run() {
        PPGLib.ppgView.addTrend(0f)
    }
}
