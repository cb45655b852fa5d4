/*
 * Opens the default camera, binds it to the controller's preview texture, turns the preview to
 * match the display and hands the camera to the controller. It reports the outcome through
 * callback: null on success, or an open status on failure. Runtime and I/O errors release the
 * camera if it was opened, and each maps to a different status type.
 */
package com.dratefen.ppglib

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import android.view.WindowManager

import com.dratefen.ppglib.exception.PPGLibOpenStatus
import com.dratefen.ppglib.exception.PPGLibOpenStatusType

import java.io.IOException

internal class CameraStartTask(
        private val driver: CameraController,
        private val callback: (PPGLibOpenStatus?) -> Unit) : Runnable {
    override fun run() {
        // Kept here so that a failed configuration releases the camera it opened.
        var camera: Camera? = null
        try {
            camera = Camera.open()
            if (driver.previewTexture == null) {
                // No view surface was supplied, so a SurfaceTexture on texture name 0 gives the
                // camera a preview target.
                driver.previewTexture = SurfaceTexture(0)
            }
            camera.setPreviewTexture(driver.previewTexture)
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(0, info)
            val windowManager = driver.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val rotation = windowManager.defaultDisplay.rotation
            var degrees = 0
            when (rotation) {
                Surface.ROTATION_0 -> degrees = 0
                Surface.ROTATION_90 -> degrees = 90
                Surface.ROTATION_180 -> degrees = 180
                Surface.ROTATION_270 -> degrees = 270
            }
            // Align the preview with the current display rotation
            val result = (info.orientation - degrees + 360) % 360
            // For example, a camera orientation of 90 with the display at ROTATION_90 gives (90 -
            // 90 + 360) % 360 = 0. The + 360 keeps the value non-negative when degrees is larger
            // than the orientation.
            camera.setDisplayOrientation(result)
            driver.camera = camera
            driver.resetState()
            callback(null)
        } catch (ex: RuntimeException) {
            camera?.release()
            val status = PPGLibOpenStatus()
            status.type = PPGLibOpenStatusType.CameraConfigrationFailed
            // Falls back to toString when the exception has no message, so the entry is never
            // null.
            status.userInfo["message"] = ex.message ?: ex.toString()
            callback(status)
        } catch (ex: IOException) {
            camera?.release()
            val status = PPGLibOpenStatus()
            status.type = PPGLibOpenStatusType.CameraPreviewTextureThrowsException
            callback(status)
        }

    }
}
