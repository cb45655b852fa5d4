/*
 * Callbacks a camera driver raises about errors, calibration, finger contact and per-frame
 * samples; CameraEventForwarder implements them to pass each one to a CameraEventDispatcher.
 */
package com.dratefen.ppglib

interface CameraEventListener {
    fun onSignalLost()
    fun onCameraError(message: String)
    fun onCalibrationFailed(luminanceVariant: Float)
    fun onFingerDisappeared(crAverage: Float, luminanceAverage: Float)
    fun onCalibrationCompleted(luminanceVariant: Float, focalLength: Float, autoExposureLock: Boolean, autoWhitebalanceLock: Boolean)
    fun onSample(ppgValue: Float, luminance: Float, ppgTime: Long)
    fun onFingerLeft()
    fun onFingerGone(crAverage: Float, luminanceAverage: Float)
    fun onFingerRestored()
}
