/*
 * Adds one PPG value to the trend shown on PPGLib.ppgView.
 */
package com.dratefen.ppglib

internal class TrendTask(val ppgValue: Float) : Runnable {
    override fun run() {
        PPGLib.ppgView.addTrend(ppgValue)
    }
}
