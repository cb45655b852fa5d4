/*
 * Passes each CameraEventListener callback to the matching method of CameraController2.delegate,
 * reading delegate on every call so it follows whichever dispatcher is set at that moment.
 * Calibration details other than luminanceVariant are packed into a map keyed focalLength,
 * autoExposureLock and autoWhitebalanceLock. onFingerLeft only bumps a counter.
 */
package com.dratefen.ppglib

internal class CameraEventForwarder(private val controller: CameraController2): CameraEventListener {
    override fun onSignalLost() {
        // A lost signal is shown as a zero trend point, not reported as a failure.
        controller.delegate.postZeroTrend()
    }

    override fun onCameraError(errorMessage: String) {
        controller.delegate.postCameraError(errorMessage)
    }

    override fun onCalibrationFailed(luminanceVariant: Float) {
        controller.delegate.postCalibrationFailed(luminanceVariant)
    }

    override fun onFingerDisappeared(crAverage: Float, luminanceAverage: Float) {
        controller.delegate.postFingerDisappeared(crAverage, luminanceAverage)
    }

    override fun onCalibrationCompleted(luminanceVariant: Float, focalLength: Float, autoExposureLock: Boolean, autoWhitebalanceLock: Boolean) {
        // These entries end up in the event's userInfo next to luminanceVariant.
        controller.delegate.postCalibrationCompleted(luminanceVariant, hashMapOf(
                "focalLength" to focalLength,
                "autoExposureLock" to autoExposureLock,
                "autoWhitebalanceLock" to autoWhitebalanceLock
        ))
    }

    /**
     * The luminance is dropped; only the value and its time go on.
     */
    override fun onSample(ppgValue: Float, luminance: Float, ppgTime: Long) {
        controller.delegate.postSample(ppgValue, ppgTime)
    }

    override fun onFingerLeft() {
        controller.delegate.incrementFingerLeave()
    }

    override fun onFingerGone(crAverage: Float, luminanceAverage: Float) {
        controller.delegate.postFingerGone(crAverage, luminanceAverage)
    }

    override fun onFingerRestored() {
        controller.delegate.postFingerRestored()
    }

}
