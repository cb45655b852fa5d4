/*
 * Registers the controller for errors and buffered frames and queues its frame buffer before
 * starting the preview.
 */
package com.dratefen.ppglib

import android.hardware.Camera

internal class PreviewStartTask(private val camera: Camera, private val driver: CameraController) : Runnable {
    override fun run() {
        camera.setErrorCallback(driver)
        camera.setPreviewCallbackWithBuffer(driver)
        camera.addCallbackBuffer(driver.frameBuffer)
        camera.startPreview()
    }
}
