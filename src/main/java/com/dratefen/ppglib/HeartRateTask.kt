/*
 * Shows the heart rate on PPGLib.ppgView, truncated to a whole number.
 */
package com.dratefen.ppglib

internal class HeartRateTask(val heartRate: Float) : Runnable {
    override fun run() {
        PPGLib.ppgView.displayHeartRate(heartRate.toInt())
    }
}
