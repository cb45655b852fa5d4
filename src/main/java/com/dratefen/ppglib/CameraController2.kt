/*
 * Starts and controls a CameraController after a camera-permission check. A two-value state lets
 * pause and resume act only once start has got past that check. Camera events come back through a
 * CameraEventForwarder, which reads delegate on each event.
 */
package com.dratefen.ppglib

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.content.ContextCompat
import android.view.TextureView

import com.dratefen.ppglib.exception.PPGLibOpenStatus
import com.dratefen.ppglib.exception.PPGLibOpenStatusType

class CameraController2(
        private val parameters: InternalParameters,
        private val context: Context
) {

    /**
     * Must be set before start, because the forwarder reads it on every camera event and an unset
     * lateinit throws.
     */
    lateinit var delegate: CameraEventDispatcher

    internal lateinit var camera1: CameraController
    private var textureView: TextureView? = null
    /**
     * Moves from STATE_IDLE to STATE_START only in start, and is never set back.
     */
    private var state = STATE_IDLE

    fun setTextureView(textureView: TextureView?) {
        this.textureView = textureView
    }

    fun start(callback: (PPGLibOpenStatus?) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                val status = PPGLibOpenStatus()
                status.type = PPGLibOpenStatusType.CameraPermissionDenied
                callback(status)
                return
            }
        }
        state = STATE_START
        camera1 = CameraController(parameters, CameraEventForwarder(this), context)
        // This is null when no view was set or the view has no surface yet; CameraStartTask then
        // creates its own SurfaceTexture.
        camera1.previewTexture = textureView?.surfaceTexture
        camera1.runOnWorker(callback)
    }

    fun release() {
        camera1.release()
    }

    fun pausePreview() {
        if (state == STATE_START) {
            camera1.stopPreview()
        }
    }

    fun resumePreview() {
        if (state == STATE_START) {
            camera1.configureCameraAsync()
        }
    }

    companion object {
        private val STATE_IDLE = 0
        private val STATE_START = 1
    }
}
