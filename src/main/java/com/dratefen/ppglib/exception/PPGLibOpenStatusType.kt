package com.dratefen.ppglib.exception

/**
 * Values carried by PPGLibOpenStatus.type. undefined is its initial value.
 */
enum class PPGLibOpenStatusType {
    undefined,
    WorkerThreadInitializationFailed,
    CameraPermissionDenied,
    CameraConfigrationFailed,
    CameraPreviewTextureThrowsException
}
