/*
 * Names the outcomes a PPGLibOpenStatus can report, starting with undefined.
 */
package com.dratefen.ppglib.exception

enum class PPGLibOpenStatusType {
    undefined,
    Open,
    AlreadyOpen,
    WorkerThreadInitializationFailed,
    CameraPermissionDenied,
    CameraConfigrationFailed,
    CameraPreviewTextureThrowsException
}
