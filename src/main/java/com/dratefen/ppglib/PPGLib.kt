/*
 * Holds the process-wide state of one measurement and the calls a host uses to run it. openPPGLib
 * must run first: it stores the view, delegate and parameters, and for a real test it creates the
 * camera session and the TrendDetector and PulseRateCalculator with their reporters. startPPGLib
 * then builds a fresh MeasureInformation and either resumes the camera with the torch on or
 * schedules emulated samples and results on the main-thread handler. stopPPGLib pauses or cancels
 * that work, and closePPGLib releases the camera.
 */
package com.dratefen.ppglib

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.TextureView
import com.dratefen.ppglib.exception.PPGLibOpenStatus

object PPGLib {
    val libVersion = "1.0"
    /**
     * Prefix of the stress-level request URL; configureAPIBaseURL replaces it before
     * calcStressLevelAsync builds the request.
     */
    private var apiBaseUrl: String = "http://dev.api.example"
    private var testType = PPGLibTestType.StressCheckTest
    private lateinit var parameters: InternalParameters

    internal var session: CameraController2? = null
    internal lateinit var delegate: PPGLibDelegate
    internal lateinit var ppgView: PPGView
    /**
     * Every emulated task is posted here, so clearing this handler's queue in stopPPGLib cancels a
     * whole emulated run.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal lateinit var stressMonitor: PulseRateCalculator
    internal lateinit var signalProcessor: TrendDetector
    lateinit var info: MeasureInformation

    internal var mTestStartTime = 0L

    /**
     * Returns true in every case; age and gender are not read here, and the emulator types build
     * no session or processors.
     */
    fun openPPGLib(context: Context, testType: PPGLibTestType, age: Int, gender: PPGLibGender,
                   ppgView: PPGView, previewView: TextureView?, listener: PPGLibDelegate,
                   parameters: InternalParameters = InternalParameters(), completed: (PPGLibOpenStatus?) -> Unit): Boolean {
        this.testType = testType
        this.parameters = parameters
        this.ppgView = ppgView
        this.delegate = listener

        when (testType) {
            PPGLibTestType.StressCheckTest -> {
                session = CameraController2(this.parameters, context)
                session?.delegate = CameraEventDispatcher()
                session?.setTextureView(previewView)
                // completed is only handed to the camera session; for the emulator types this
                // method never calls it.
                session?.start(completed)

                signalProcessor = TrendDetector(this.parameters)
                signalProcessor.reporter = TrendReporter()

                stressMonitor = PulseRateCalculator(this.parameters)
                stressMonitor.reporter = StressMonitorReporter()
            }

            PPGLibTestType.StressCheckTestEmulatorSucceeded,
            PPGLibTestType.StressCheckTestEmulatorFailed -> {

            }
        }

        return true
    }

    fun configureAPIBaseURL(url: String) {
        this.apiBaseUrl = url
    }

    fun closePPGLib() {
        this.session?.release()
        this.session = null
    }

    /**
     * These three read info, which is lateinit and set only by startPPGLib, so calling them
     * earlier throws UninitializedPropertyAccessException.
     */
    fun duration(): Float {
        return info.duration()
    }

    fun currentProgress(): Int {
        return info.progress
    }

    fun measureUUID(): String {
        return info.measureUUID
    }

    fun startPPGLib() {
        // Each start replaces info, so the duration, progress and UUID readers see only the new
        // measurement.
        this.info = MeasureInformation()
        this.info.testStartDate = SystemClock.uptimeMillis()

        this.ppgView.prepareForMeasure()

        when (this.testType) {
            PPGLibTestType.StressCheckTest -> {
                mTestStartTime = 0
                this.session?.resumePreview()

                // Both processors are reset before the torch comes on, so samples from a previous
                // run do not carry into this one.
                this.signalProcessor.reset()
                this.stressMonitor.reset()

                this.session?.camera1?.enableTorch()
            }

            PPGLibTestType.StressCheckTestEmulatorSucceeded -> {
                this.info.measureUUID = "EmulatorSuccess"
                scheduleEmulatedMeasure(true)
            }

            PPGLibTestType.StressCheckTestEmulatorFailed -> {
                this.info.measureUUID = "EmulatorFail"
                scheduleEmulatedMeasure(false)
            }
        }
    }

    fun stopPPGLib() {
        when (this.testType) {
            PPGLibTestType.StressCheckTest -> {
                this.session?.pausePreview()
            }

            // The emulated samples, progress and outcome still to come are dropped.
            PPGLibTestType.StressCheckTestEmulatorSucceeded -> {
                this.mainHandler.removeCallbacksAndMessages(null)
            }

            PPGLibTestType.StressCheckTestEmulatorFailed -> {
                this.mainHandler.removeCallbacksAndMessages(null)
            }
        }
    }

    fun calcStressLevelAsync(accessToken: String, gender: PPGLibGender, age: Int,
                             hr_array: String, success: (Int) -> Unit, fail: () -> Unit) {
        // The URL ends at the '?'; the other values go to StressLevelTask, which runs on the
        // shared thread pool, so several requests may run at once.
        val url = "$apiBaseUrl/api/v1/calc_stress_level/?"

        val task = StressLevelTask(url, accessToken, gender, age, hr_array, success, fail)
        task.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
        )
    }

    // Counts the retry and restarts the measurement pipeline from scratch
    internal fun retry() {
        info.nRetry = info.nRetry + 1
        // Clearing the luminance variant and resetting both processors lets the retried run start
        // without earlier state, while RetryViewTask is posted to run on the view's thread.
        info.currentLuminanceVariant = null
        ppgView.post(RetryViewTask.instance)
        session?.resumePreview()
        signalProcessor.reset()
        stressMonitor.reset()
    }

    // Feeds simulated samples and progress to the view, then reports a fixed result
    private fun scheduleEmulatedMeasure(succeeded: Boolean) {
        // Posts a DisplayUpdateTask that carries progress and heart rate and runs after delay
        // milliseconds.
        val postDisplayUpdate: (Int, Int, Long) -> Unit = {progress, heartRate, delay ->
            val task = DisplayUpdateTask(progress, heartRate)
            mainHandler.postDelayed(task, delay)
        }

        // Posts 361 samples 30 ms apart from 3 s on, so the last lands at 3000 + 360 * 30 = 13800
        // ms, together with the 100 percent update.
        for ( i in 0..360 ) {
            val angle = i * 180 / Math.PI
            mainHandler.postDelayed(EmulatedSampleTask(angle), 3000L + i * 30)
        }

        // Ten updates one second apart from 4 s on, the last moved to 13.8 s to match the final
        // sample.
        postDisplayUpdate(10, 61, 4000)
        postDisplayUpdate(20, 62, 5000)
        postDisplayUpdate(30, 65, 6000)
        postDisplayUpdate(40, 70, 7000)
        postDisplayUpdate(50, 68, 8000)
        postDisplayUpdate(60, 64, 9000)
        postDisplayUpdate(70, 66, 10000)
        postDisplayUpdate(80, 69, 11000)
        postDisplayUpdate(90, 73, 12000)
        postDisplayUpdate(100, 71, 13800)

        // The outcome fires at 15 s, after every sample and update; the success string pairs
        // elapsed seconds with the same heart rates the display updates showed.
        if ( succeeded ) {
            mainHandler.postDelayed(
                    TestConductedTask("1.0:61.0005,2.0:62.0010,3.0:65.0015,4.0:70.0020,5.0:68.0025,6.0:64.0030,"
                        + "7.0:66.0035,8.0:69.0040,9.0:73.0045,10.0:71.0050"),
                    15000L
            )
        } else {
            mainHandler.postDelayed(
                    TestFailedTask,
                    15000L
            )
        }
    }
}
