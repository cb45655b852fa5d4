/*
 * Detaches the preview callback, releases the owner's camera, then clears its camera reference and
 * start time.
 */
package com.dratefen.ppglib

internal class CameraReleaseTask(private val owner: CameraController) : Runnable {
    override fun run() {
        owner.camera?.setPreviewCallback(null)
        owner.camera?.release()
        owner.camera = null
        owner.startTime = 0L
    }

}
