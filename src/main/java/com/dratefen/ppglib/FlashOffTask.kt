/*
 * Switches the flash off when the camera lists FLASH_MODE_OFF, then stops the preview either way.
 */
package com.dratefen.ppglib

import android.hardware.Camera

internal class FlashOffTask(private val camera: Camera, private val driver: CameraController) : Runnable {
    override fun run() {
        var parameters = camera.parameters
        // A null mode list means the camera has no flash control, so the loop is skipped.
        for (supportedFlashMode in parameters.getSupportedFlashModes() ?: listOf()) {
            if (supportedFlashMode == Camera.Parameters.FLASH_MODE_OFF) {
                // turn off flash
                parameters.flashMode = supportedFlashMode
                driver.camera?.parameters = parameters
                break
            }
        }
        camera.stopPreview()
    }
}
