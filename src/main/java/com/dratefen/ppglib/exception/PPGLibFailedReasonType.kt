/*
 * Names the failure kinds a PPGLibFailedReason can carry, with undefined first.
 */
package com.dratefen.ppglib.exception

enum class PPGLibFailedReasonType {
    undefined,
    CameraDriverFingerGone,
    CameraDriverCannotCalibration,
    CameraDriverCaughtError,
    TrendFingerGone,
    StressMonitorFingerGone,
    StressMonitorTimeUp,
    EmulatorFail
}
