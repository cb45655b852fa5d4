/*
 * Names the event kinds a PPGLibEvent can carry, with undefined first.
 */
package com.dratefen.ppglib.exception

enum class PPGLibEventType {
    undefined,
    CameraDriverCalibrationCompleted,
    CameraDriverFingerDisappeared,
    CameraDriverFingerRestored,
    TrendFingerDisappeared,
    StressMonitorDetectedFirstPulse,
    StressMonitorFingerDisappeared,
}
