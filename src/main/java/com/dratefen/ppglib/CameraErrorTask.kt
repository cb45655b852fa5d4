/*
 * Runnable that reports a camera driver error to PPGLib.delegate as a CameraDriverCaughtError
 * failure, with a copy of PPGLib.info and the message under camera1error.
 */
package com.dratefen.ppglib

import com.dratefen.ppglib.exception.PPGLibFailedReason
import com.dratefen.ppglib.exception.PPGLibFailedReasonType

internal class CameraErrorTask(val errorMessage: String?): Runnable {
    override fun run() {
        val failReason = PPGLibFailedReason(PPGLibFailedReasonType.CameraDriverCaughtError, PPGLib.info.copy())
        failReason.userInfo["camera1error"] = errorMessage
        PPGLib.delegate.PPGLibTestFailed(failReason)
    }
}
