/*
 * Turns the legacy Camera into a finger-on-lens light sensor: a worker thread configures the
 * camera and runs the start, preview, flash-off and release tasks, while onPreviewFrame analyzes
 * the central region of each NV21 frame. After a 1700 ms warm-up, the region's mean luma and
 * chroma first drive calibration, which needs 60 consecutive steady frames before AWB and exposure
 * are locked. Tracking then begins, reporting samples and finger left, disappeared, gone and
 * restored events to the CameraEventListener. The timing and counting fields carry over from frame
 * to frame until resetState clears them, which enableTorch does before every preview start. Every
 * branch of onPreviewFrame hands frameBuffer back with addCallbackBuffer.
 */
package com.dratefen.ppglib

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.SystemClock
import android.util.Log
import com.dratefen.ppglib.exception.PPGLibOpenStatus
import com.dratefen.ppglib.exception.PPGLibOpenStatusType

@Suppress("DEPRECATION")
internal class CameraController(private val parameters: InternalParameters, private val listener: CameraEventListener, val context: Context) : Camera.ErrorCallback, Camera.PreviewCallback {
    internal var camera: Camera? = null
    /**
     * Mean luma of the region in the previous analyzed frame; it starts at 0, so the first
     * frameDiff equals that frame's whole mean.
     */
    private var lastMean = 0f
    /**
     * Uptime in ms of the first frame since reset; 0 means it is not yet set.
     */
    internal var startTime: Long = 0
    /**
     * Set on the first calibration frame that does not lock; calibration fails once more than
     * 10000 ms have passed since then.
     */
    private var stableStartTime: Long? = null
    /**
     * Time tracking first saw the finger leave; onFingerDisappeared fires more than 5000 ms later.
     */
    private var fingerLostTime: Long? = null
    /**
     * Time onFingerDisappeared fired; the fingerGoneSeconds wait is measured from here.
     */
    private var disappearedTime: Long? = null
    /**
     * Switches onPreviewFrame from calibration to tracking once the 60th steady frame locks the
     * camera.
     */
    private var locksApplied = false
    private var fingerLost = false
    /**
     * True once onFingerDisappeared has fired; only then does a returning finger trigger
     * onFingerRestored.
     */
    private var timerStarted = false
    /**
     * Consecutive steady calibration frames; any frame that fails the checks resets it to 0.
     */
    private var stableFrameCount = 0
    private var varianceSum = 0f
    private var luminanceSum = 0f
    private var crSum = 0f
    private var sampleCount = 0
    var previewTexture: SurfaceTexture? = null
    private val workerThread = WorkerThread()
    /**
     * NV21 at 640x480 is a 307200-byte Y plane followed by interleaved chroma at half resolution,
     * 460800 bytes in all.
     */
    private val previewWidth = 640
    private val previewHeight = 480
    private val chromaOffset = previewWidth * previewHeight
    private val frameSize = previewWidth * previewHeight * 3 / 2
    internal val frameBuffer = ByteArray(frameSize)
    /**
     * The region is the central 320x240 window, 76800 pixels, which is roiPixelCount.
     */
    private val roiLeft = 160
    private val roiRight = 480
    private val roiTop = 120
    private val roiBottom = 360
    private val roiPixelCount = (roiRight - roiLeft) * (roiBottom - roiTop)

    /**
     * カメラに関する各種設定を行う
     * プレビュー画像サイズ(640x480), FPS範囲の設定を行う
     * FPS範囲は対応している中で最小値・最大値が最も大きいものを選ぶ
     * オートフォーカス, AWBの設定を行う
     */

    internal fun configureCamera() {

        val param: Camera.Parameters = this.camera!!.parameters
        // NV21 is requested first, because the chroma indexing in onPreviewFrame assumes that
        // layout.
        param.setPreviewFormat(ImageFormat.NV21)
        camera!!.parameters = param
        val resolutions: List<Camera.Size> = param.supportedPreviewSizes
        var resolutionCnt = 0
        val previewSupportedSizes: ArrayList<Camera.Size> = ArrayList()
        for (resolution in resolutions) {
            if (resolution.height == previewHeight && resolution.width == previewWidth) {
                previewSupportedSizes.add(resolution)
                resolutionCnt = resolutionCnt + 1
            }
        }
        // Only 640x480 is accepted, because the frame size and offsets are fixed to it; any other
        // camera throws instead of falling back.
        if (resolutionCnt > 0) {
            param.setPreviewSize(previewWidth, previewHeight)
            camera!!.parameters = param
        } else {
            throw RuntimeException("SetPreviewSize Failed")
        }

        // The highest minimum wins, and ties go to the higher maximum; e.g. [15000,30000],
        // [30000,30000] and [7500,30000] give (30000,30000). An empty list would leave (0,0).
        val fpsRanges: List<IntArray> = param.supportedPreviewFpsRange
        var maxMin = 0
        var maxMax = 0
        for (fps in fpsRanges) {
            val cmp_min = fps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]
            val cmp_max = fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
            if (maxMin < cmp_min) {
                maxMin = cmp_min
                maxMax = cmp_max
            } else if (maxMin == cmp_min && maxMax < cmp_max) {
                maxMax = cmp_max
            }
        }
        param.setPreviewFpsRange(maxMin, maxMax)
        camera!!.parameters = param
        // Autofocus is set only if listed; otherwise the focus mode stays as it is.
        val focusModes: List<String> = param.supportedFocusModes
        for (mode: String in focusModes) {
            if (mode == Camera.Parameters.FOCUS_MODE_AUTO) {
                param.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                camera!!.parameters = param
                break
            }
        }
        // White balance is read from a fresh query of the camera; a null list means it is
        // unsupported and nothing changes.
        val whiteBalanceModes: List<String>? = camera!!.parameters.supportedWhiteBalance
        if (whiteBalanceModes != null) {
            for (mode: String in whiteBalanceModes) {
                if (mode == Camera.Parameters.WHITE_BALANCE_AUTO) {
                    param.whiteBalance = mode
                    camera!!.parameters = param
                    break
                }
            }
        }
    }

    /**
     * WorkerThreadへの登録
     * 投げられたタスクをpostToHandlerにてWorkerThreadに登録する
     * @param func オープン状態を受け取るコールバック
     */
    internal fun runOnWorker(func: (PPGLibOpenStatus?) -> Unit) {
        // The worker starts on the first call; a Thread that was started before throws here, and
        // the failure goes to func without posting any task.
        if (!workerThread.isAlive) {
            try {
                workerThread.start()
            } catch (e: IllegalThreadStateException) {
                val status = PPGLibOpenStatus()
                status.type = PPGLibOpenStatusType.WorkerThreadInitializationFailed
                func.invoke(status)
                return
            }
        }
        workerThread.postToHandler(CameraStartTask(this, func))
    }

    /**
     * 計測状態のリセット
     * 計測用の状態を初期化し、AWB・自動露出のロックを解除してISOをautoに戻す
     */
    internal fun resetState() {
        // Clearing these fields makes the next preview repeat the warm-up and calibrate from zero.
        lastMean = 0f
        startTime = 0
        stableStartTime = null
        fingerLostTime = null
        disappearedTime = null
        locksApplied = false
        fingerLost = false
        timerStarted = false
        stableFrameCount = 0
        varianceSum = 0f
        luminanceSum = 0f
        crSum = 0f
        sampleCount = 0
        camera?.apply {
            try {
                // AWBのロック解除
                val params = this.parameters
                if (params.isAutoWhiteBalanceLockSupported) {
                    params.autoWhiteBalanceLock = false
                    this.parameters = params
                }
                // 自動露出のロック解除
                if (params.isAutoExposureLockSupported) {
                    params.autoExposureLock = false
                    this.parameters = params
                }
                // ISOセンシティビティ（AGCを考慮）
                val isoValues = params.get("iso-values")
                val supportedISOs = isoValues.split(',')
                val autoIndex = supportedISOs.indexOf("auto")
                if (autoIndex >= 0) {
                    params["iso"] = "auto"
                    this.parameters = params
                }
            } catch (e: Exception) {
                Log.d("Camera1", "auto ISO is not supported.")
            }
        }
    }

    /**
     * フラッシュライトの点灯
     * 状態をリセットしてフラッシュモードをTorchに設定し、PreviewStartTaskをWorkerThreadに登録する
     */
    internal fun enableTorch() {
        camera?.apply {
            // Resetting first ensures each torch start begins calibration anew.
            resetState()

            // トーチモードのセット
            val params = this.parameters
            val flashModes = params.supportedFlashModes
            // The torch is turned on only if it is supported; the preview start is posted either
            // way.
            flashModes?.let { modes ->
                for (mode in modes) {
                    if (mode == Camera.Parameters.FLASH_MODE_TORCH) {
                        params.flashMode = mode
                        camera?.parameters = params
                        break
                    }
                }
            }
            workerThread.postToHandler(PreviewStartTask(this, this@CameraController))
        }
    }

    /**
     * カメラが取得済みならFlashOffTaskをWorkerThreadに登録する
     */
    internal fun stopPreview() {
        // Without an opened camera nothing is posted.
        camera?.apply {
            workerThread.postToHandler(FlashOffTask(this, this@CameraController))
        }
    }

    internal fun configureCameraAsync() {
        workerThread.postToHandler(Runnable { configureCamera() })
    }

    internal fun release() {
        // Posted even when no camera is held; what happens then is up to CameraReleaseTask.
        workerThread.postToHandler(CameraReleaseTask(this))
    }

    override fun onError(error: Int, camera: Camera?) {
        // Known error codes are passed on by name; any other code becomes Unspecified Error.
        when (error) {
            Camera.CAMERA_ERROR_SERVER_DIED -> {
                listener.onCameraError("CAMERA_ERROR_SERVER_DIED")
            }

            Camera.CAMERA_ERROR_EVICTED -> {
                listener.onCameraError("CAMERA_ERROR_EVICTED")
            }

            Camera.CAMERA_ERROR_UNKNOWN -> {
                listener.onCameraError("CAMERA_ERROR_UNKNOWN")
            }

            else -> {
                listener.onCameraError("Unspecified Error")
            }
        }
    }

    /**
     * プレビュー画像取得コールバック
     * 以下の処理を行う
     * 1. プレビュー画像からrowデータを取得（640x480）
     * 2. プレビュー画像の中心部分の輝度値を取得
     * 3. AEC, AWBのロック
     * 2. フレームの差分を取得
     * 3. 秒数を数える
     * 4. 結果をリスナーに渡す
     */
    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        // A null frame only returns the buffer; startTime and the other fields are left alone.
        if (data == null) {
            this.camera!!.addCallbackBuffer(this.frameBuffer)
            return
        }
        val now = SystemClock.uptimeMillis()
        if (this.startTime == 0L) {
            this.startTime = now
        }
        // Frames in the first 1700 ms after startTime are dropped unread.
        if (now - this.startTime < 1700) {
            this.camera!!.addCallbackBuffer(this.frameBuffer)
        } else {
            var yBrightness = 0
            var cBrightness = 0
            // The loop covers 240 rows of 320 pixels and sums luma and one chroma byte per pixel.
            for (y in roiTop until roiBottom) {
                val yOffset = y * previewWidth
                for (x in roiLeft until roiRight) {
                    val index = yOffset + x
                    var yValue = data[index].toInt() and 0xff
                    // Reads the even byte of the interleaved chroma area that follows the Y plane;
                    // each chroma row serves two rows of Y.
                    val cIndex = (x / 2) * 2 + (y / 2) * previewWidth + chromaOffset
                    var crValue = data[cIndex].toInt() and 0xff
                    if (yValue < 0) yValue = 0
                    if (crValue < 0) crValue = 0
                    yBrightness += yValue
                    cBrightness += crValue
                }
            }
            // E.g. a luma sum of 9984000 over 76800 pixels gives a mean of 130.
            val avgIntensity = yBrightness / roiPixelCount.toFloat()
            val avgCrValue = cBrightness / roiPixelCount.toFloat()
            // The difference is taken before lastMean is overwritten with the current mean.
            val frameDiff = avgIntensity - this.lastMean
            this.lastMean = avgIntensity
            if (!this.locksApplied) {
                // Second pass over the same region, to get the luma variance around the mean just
                // found.
                var varianceAccum = 0f
                for (y in roiTop until roiBottom) {
                    val yOffset = y * previewWidth
                    for (x in roiLeft until roiRight) {
                        val index = yOffset + x
                        var yValue = data[index].toInt() and 0xff
                        if (yValue < 0) yValue = 0
                        varianceAccum += (yValue - avgIntensity) * (yValue - avgIntensity)
                    }
                }
                val variance = varianceAccum / roiPixelCount.toFloat()
                // onSignalLost is reported on every calibration frame, steady or not.
                listener.onSignalLost()
                val noisy = variance > 250f
                // A frame is steady only when mean Cr is at least 150 and variance is at most 250;
                // any other frame clears the sum and count, so the 60 frames must be consecutive.
                if (avgCrValue < 150f || noisy) {
                    this.varianceSum = 0f
                    this.stableFrameCount = 0
                } else {
                    this.varianceSum += variance
                    this.stableFrameCount++
                    if (this.stableFrameCount == 60) {
                        this.locksApplied = true
                        val params = this.camera?.parameters
                        if (params!!.isAutoWhiteBalanceLockSupported) {
                            params.autoWhiteBalanceLock = true
                            this.camera!!.parameters = params
                        }
                        if (params.isAutoExposureLockSupported) {
                            params.autoExposureLock = true
                            this.camera!!.parameters = params
                        }
                        val avgVar = this.varianceSum / this.stableFrameCount
                        val focalLength = params.focalLength
                        val aec = params.autoExposureLock
                        val awb = params.autoWhiteBalanceLock
                        listener.onCalibrationCompleted(avgVar, focalLength, aec, awb)
                        this.camera!!.addCallbackBuffer(this.frameBuffer)
                        return
                    }
                }
                // The first frame that does not lock only records the start time; later frames
                // stop the preview and report this frame's variance once more than 10000 ms have
                // passed.
                if (this.stableStartTime != null) {
                    val stableElapsed = now - this.stableStartTime!!
                    if (stableElapsed > 10000) {
                        this.stableStartTime = null
                        this.camera!!.stopPreview()
                        listener.onCalibrationFailed(variance)
                    }
                } else {
                    this.stableStartTime = now
                }
                this.camera!!.addCallbackBuffer(this.frameBuffer)
            } else {
                // In tracking, the finger counts as absent when mean luma is below 1 or above 230,
                // or mean Cr is below 150.
                if (avgIntensity < 1.0f || avgIntensity > 230.0f || avgCrValue < 150.0f) {
                    // The first absent frame notes the time, reports onFingerLeft, still emits one
                    // sample, and clears the averaging sums.
                    if (!this.fingerLost) {
                        this.fingerLost = true
                        this.fingerLostTime = now
                        listener.onFingerLeft()
                        listener.onSample(frameDiff, avgIntensity, now)
                        this.crSum = 0f
                        this.luminanceSum = 0f
                        this.sampleCount = 0
                    } else {
                        // Later absent frames add to the sums before any division, so sampleCount
                        // is at least 1 when averages are taken.
                        this.crSum += avgCrValue
                        this.luminanceSum += avgIntensity
                        this.sampleCount = this.sampleCount + 1
                        if (!this.timerStarted) {
                            if (this.fingerLostTime != null) {
                                val fingerElapsed = now - this.fingerLostTime!!
                                // E.g. lost at 10000 ms, a frame at 15001 ms reports the averages
                                // once; until then samples keep flowing.
                                if (fingerElapsed > 5000) {
                                    this.timerStarted = true
                                    this.disappearedTime = now
                                    listener.onFingerDisappeared(
                                        this.crSum / this.sampleCount,
                                        this.luminanceSum / this.sampleCount
                                    )
                                } else {
                                    listener.onSample(frameDiff, avgIntensity, now)
                                }
                            } else {
                                listener.onSample(frameDiff, avgIntensity, now)
                            }
                        } else {
                            // Once disappeared, no samples are sent; e.g. with fingerGoneSeconds
                            // 3, onFingerGone starts more than 3000 ms after disappearedTime.
                            if (this.disappearedTime != null) {
                                val disappearedElapsed = now - this.disappearedTime!!
                                // After parameters.fingerGoneSeconds more seconds, onFingerGone
                                // is reported again on every frame until the signal returns.
                                if (disappearedElapsed > this.parameters.fingerGoneSeconds * 1000) {
                                    listener.onFingerGone(
                                        this.crSum / this.sampleCount,
                                        this.luminanceSum / this.sampleCount
                                    )
                                }
                            }
                        }
                    }
                    this.camera!!.addCallbackBuffer(this.frameBuffer)
                } else {
                    // A present frame ends any loss: the timers are cleared and a sample is sent,
                    // but onFingerRestored is sent only if disappearance was reported. The sums
                    // are cleared at the next loss.
                    if (this.timerStarted) {
                        listener.onFingerRestored()
                    }
                    this.fingerLost = false
                    this.timerStarted = false
                    this.fingerLostTime = null
                    this.disappearedTime = null
                    listener.onSample(frameDiff, avgIntensity, now)
                    this.camera!!.addCallbackBuffer(this.frameBuffer)
                }
            }
        }
    }
}
