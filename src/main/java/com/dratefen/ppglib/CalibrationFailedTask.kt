/*
 * Runnable that reports a calibration failure to PPGLib.delegate as a
 * CameraDriverCannotCalibration reason, with a copy of PPGLib.info and the measured
 * luminanceVariant in userInfo.
 */
package com.dratefen.ppglib

import com.dratefen.ppglib.exception.PPGLibFailedReason
import com.dratefen.ppglib.exception.PPGLibFailedReasonType

internal class CalibrationFailedTask(val luminanceVariant: Float) : Runnable {
    override fun run() {
        val failReason = PPGLibFailedReason(PPGLibFailedReasonType.CameraDriverCannotCalibration, PPGLib.info.copy())
        failReason.userInfo["luminanceVariant"] = luminanceVariant
        PPGLib.delegate.PPGLibTestFailed(failReason)
    }
}
