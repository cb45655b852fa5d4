/*
 * Reports a finished stress test to PPGLib.delegate, with the heart rate, the hrArray string, a
 * copy of PPGLib.info and the nNonRest and nOutlier counts.
 */
package com.dratefen.ppglib

internal class StressTestConductedTask(
        val nonRestCount: Int,
        val outlierCount: Int,
        val heartRate: Float,
        val hrArray: String
) : Runnable {
    override fun run() {
        val userInfo = hashMapOf<Any, Any>(
                "nNonRest" to nonRestCount,
                "nOutlier" to outlierCount
        )
        PPGLib.delegate.PPGLibTestConducted(heartRate, hrArray, PPGLib.info.copy(), userInfo)
    }
}
