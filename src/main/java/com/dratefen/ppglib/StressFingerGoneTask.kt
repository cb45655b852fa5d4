/*
 * Runnable that reports a StressMonitorFingerGone failure to PPGLib.delegate, with a copy of
 * PPGLib.info and the non-rest and outlier counts under nNonRest and nOutlier.
 */
package com.dratefen.ppglib

import com.dratefen.ppglib.exception.PPGLibFailedReason
import com.dratefen.ppglib.exception.PPGLibFailedReasonType

internal class StressFingerGoneTask(
        val nonRestCount: Int,
        val outlierCount: Int
) : Runnable {
    override fun run() {
        val reason = PPGLibFailedReason(PPGLibFailedReasonType.StressMonitorFingerGone, PPGLib.info.copy())
        reason.userInfo["nNonRest"] = nonRestCount
        reason.userInfo["nOutlier"] = outlierCount
        PPGLib.delegate.PPGLibTestFailed(reason)
    }
}
