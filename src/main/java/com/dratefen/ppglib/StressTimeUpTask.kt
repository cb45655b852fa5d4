/*
 * Runnable that reports a StressMonitorTimeUp failure to PPGLib.delegate, with a copy of
 * PPGLib.info and the nNonRest and nOutlier counts in userInfo.
 */
package com.dratefen.ppglib

import com.dratefen.ppglib.exception.PPGLibFailedReason
import com.dratefen.ppglib.exception.PPGLibFailedReasonType

internal class StressTimeUpTask(val nonRestCount: Int, val outlierCount: Int): Runnable {
    override fun run() {
        val reason = PPGLibFailedReason(PPGLibFailedReasonType.StressMonitorTimeUp, PPGLib.info.copy())
        reason.userInfo["nNonRest"] = nonRestCount
        reason.userInfo["nOutlier"] = outlierCount
        PPGLib.delegate.PPGLibTestFailed(reason)
    }
}
