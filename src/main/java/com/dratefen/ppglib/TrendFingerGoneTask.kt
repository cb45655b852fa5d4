/*
 * Reports a TrendFingerGone failure to PPGLib.delegate, copying every entry of the trend's debug
 * map into userInfo beside a copy of PPGLib.info.
 */
package com.dratefen.ppglib

import com.dratefen.ppglib.exception.PPGLibFailedReason
import com.dratefen.ppglib.exception.PPGLibFailedReasonType

internal class TrendFingerGoneTask(private val trend: TrendDebugInformation) : Runnable {
    override fun run() {
        val failReason = PPGLibFailedReason(PPGLibFailedReasonType.TrendFingerGone, PPGLib.info.copy())
        trend.toMap().forEach({ (key, value) -> failReason.userInfo[key] = value })
        PPGLib.delegate.PPGLibTestFailed(failReason)
    }
}
