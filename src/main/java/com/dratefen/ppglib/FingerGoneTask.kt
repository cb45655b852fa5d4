/*
 * Runnable that reports a lost finger to PPGLib.delegate as a CameraDriverFingerGone failure, with
 * a copy of PPGLib.info and crAverage and luminanceAverage in userInfo. CameraEventDispatcher
 * posts it on the main looper.
 */
package com.dratefen.ppglib

import com.dratefen.ppglib.exception.PPGLibFailedReason
import com.dratefen.ppglib.exception.PPGLibFailedReasonType

internal class FingerGoneTask(
        private val crAverage: Float,
        private val luminanceAverage: Float) : Runnable {
    override fun run() {
        val failReason = PPGLibFailedReason(
                PPGLibFailedReasonType.CameraDriverFingerGone,
                PPGLib.info.copy())
        failReason.userInfo["crAverage"] = crAverage
        failReason.userInfo["luminanceAverage"] = luminanceAverage
        PPGLib.delegate.PPGLibTestFailed(failReason)
    }
}
