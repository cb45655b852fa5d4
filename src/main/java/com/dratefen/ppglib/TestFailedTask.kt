/*
 * Reports a failed test to PPGLib.delegate, always with reason type EmulatorFail and a new
 * MeasureInformation.
 */
package com.dratefen.ppglib

import com.dratefen.ppglib.exception.PPGLibFailedReason
import com.dratefen.ppglib.exception.PPGLibFailedReasonType

/**
 * テスト不通過を通知する
 */
internal object TestFailedTask : Runnable {

    override fun run() {
        PPGLib.apply {
            delegate.PPGLibTestFailed(PPGLibFailedReason(PPGLibFailedReasonType.EmulatorFail, MeasureInformation()))
        }
    }
}
