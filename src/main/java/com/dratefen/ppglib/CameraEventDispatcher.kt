/*
 * Turns camera events into PPGLib actions. Camera errors, calibration failures and a lost finger
 * stop PPGLib first, then post a failure task to the main looper. The other events add a zero
 * trend point, update PPGLib.info, feed samples to the signal processor or report straight to
 * PPGLib.delegate on the calling thread. Every method is open, so a subclass can replace any
 * reaction.
 */
package com.dratefen.ppglib

import android.os.Handler
import android.os.Looper

import com.dratefen.ppglib.exception.PPGLibEvent
import com.dratefen.ppglib.exception.PPGLibEventType

open class CameraEventDispatcher {
    open fun postZeroTrend() {
        // Posted to the view, so the zero point is added on the UI thread.
        PPGLib.ppgView.post(ZeroTrendTask)
    }

    open fun postCameraError(errorMessage: String) {
        PPGLib.stopPPGLib()
        Handler(Looper.getMainLooper()).post(CameraErrorTask(errorMessage))
    }

    open fun postCalibrationFailed(luminanceVariant: Float) {
        PPGLib.stopPPGLib()
        Handler(Looper.getMainLooper()).post(CalibrationFailedTask(luminanceVariant))
    }

    open fun postCalibrationCompleted(luminanceVariant: Float, map: HashMap<String, Any>) {
        // Stored before the copy, so the event's info snapshot already holds the new value.
        PPGLib.info.currentLuminanceVariant = luminanceVariant
        val ev = PPGLibEvent(PPGLibEventType.CameraDriverCalibrationCompleted, PPGLib.info.copy())
        ev.userInfo["luminanceVariant"] = luminanceVariant
        // Map keys are written after luminanceVariant, so a map entry with that key would replace
        // it.
        for ((key, value) in map) {
            ev.userInfo[key] = value
        }
        PPGLib.delegate.PPGLibEventHappened(ev)
    }

    open fun postFingerDisappeared(crAverage: Float, luminanceAverage: Float) {
        PPGLib.retry()
        val ev = PPGLibEvent(PPGLibEventType.CameraDriverFingerDisappeared, PPGLib.info.copy())
        ev.userInfo["crAverage"] = crAverage
        ev.userInfo["luminanceAverage"] = luminanceAverage
        PPGLib.delegate.PPGLibEventHappened(ev)
    }

    open fun postSample(ppgValue: Float, ppgTime: Long) {
        // Zero means no sample has arrived yet, so the first sample's time becomes the test start.
        if (PPGLib.mTestStartTime == 0L) {
            PPGLib.mTestStartTime = ppgTime
        }

        PPGLib.signalProcessor.addData(DataWithTime(ppgValue, ppgTime))
    }

    open fun incrementFingerLeave() {
        PPGLib.info.nFingerLeave++
    }

    open fun postFingerGone(crAverage: Float, luminanceAverage: Float) {
        PPGLib.stopPPGLib()
        Handler(Looper.getMainLooper()).post(FingerGoneTask(crAverage, luminanceAverage))
    }

    open fun postFingerRestored() {
        val ev = PPGLibEvent(PPGLibEventType.CameraDriverFingerRestored, PPGLib.info.copy())
        PPGLib.delegate.PPGLibEventHappened(ev)
    }
}
