/*
 * Runs PPGLib end to end under Robolectric. Each test opens the library with a PPGView and a
 * TextureView, starts it, and advances the main looper while the host camera feeds frames, then
 * checks what the recording delegate captured. The delegate collects event types, the failure
 * reason, the heart rate and the hr_array string, and it closes the library itself on failure.
 * setUp grants the camera permission and starts the host camera at 72, and tearDown stops it. One
 * test skips PPGLib and feeds hand-built NV21 frames straight to a CameraController.
 */
package com.dratefen.ppglib

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.os.Looper
import android.view.TextureView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.dratefen.ppglib.exception.PPGLibEvent
import com.dratefen.ppglib.exception.PPGLibEventType
import com.dratefen.ppglib.exception.PPGLibFailedReason
import com.dratefen.ppglib.exception.PPGLibFailedReasonType
import com.dratefen.ppglib.exception.PPGLibOpenStatus
import com.dratefen.ppglib.exception.PPGLibOpenStatusType
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import stub.host.HostRunner
import org.robolectric.Shadows.shadowOf
import stub.host.HostCamera
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The library driven as MeasureActivity drives it: open, start on success, frames from the host camera. */
@RunWith(HostRunner::class)
class PPGLibTest {
    private lateinit var activity: Activity
    private lateinit var ppgView: PPGView
    private lateinit var preview: TextureView
    private val events = ArrayList<PPGLibEventType>()
    private var failure: PPGLibFailedReason? = null
    /**
     * Starts as null, and hrArray starts empty, so a run that never conducted a test stays
     * distinguishable.
     */
    private var heartRate: Float? = null
    private var hrArray = ""

    private val delegate = object : PPGLibDelegate {
        override fun PPGLibEventHappened(event: PPGLibEvent) {
            events += event.type
        }

        override fun PPGLibTestFailed(reason: PPGLibFailedReason) {
            failure = reason
            // Closing the library inside the callback means each failing test ends with it already
            // closed.
            PPGLib.closePPGLib()
        }

        override fun PPGLibTestConducted(heartRate: Float, hr_array: String, measureInfo: MeasureInformation, additionalData: HashMap<Any, Any>?) {
            this@PPGLibTest.heartRate = heartRate
            hrArray = hr_array
        }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ppgView = PPGView(activity)
        preview = TextureView(activity)
        activity.setContentView(LinearLayout(activity).apply { addView(ppgView); addView(preview) })
        ppgView.initializeUIComponents()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        HostCamera.start(72)
    }

    @After
    fun tearDown() {
        HostCamera.stop()
    }

    /**
     * Blocks for up to 10 s waiting for the open callback, and get throws a TimeoutException if
     * the callback never fires. The tests treat a null status as a successful open.
     */
    private fun open(type: PPGLibTestType = PPGLibTestType.StressCheckTest): PPGLibOpenStatus? {
        val status = CompletableFuture<PPGLibOpenStatus?>()
        PPGLib.openPPGLib(activity, type, 30, PPGLibGender.Female, ppgView, preview,
                delegate, InternalParameters()) { status.complete(it) }
        return status.get(10, TimeUnit.SECONDS)
    }

    /**
     * Advances the main looper's clock by the given seconds and runs every task due in that span,
     * so the measurement's timers fire without any real waiting.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun pulsingFramesEndInTheirHeartRateWithProgressShown() {
        assertNull(open())
        PPGLib.startPPGLib()
        idle(70)

        // Expects a result within 3 of the 72 that setUp passed to HostCamera.start.
        assertEquals(72f, heartRate!!, 3f)
        // hr_array is a list of "time:bpm," pairs ending in a comma, so the split leaves an empty
        // last piece that dropLast removes. For example, "10.065:72.0,10.905:71.9," gives
        // [[10.065, 72.0], [10.905, 71.9]].
        val samples = hrArray.split(",").dropLast(1).map { it.split(":").map(String::toFloat) }
        assertTrue(hrArray, samples.size > 25 && samples.all { (_, bpm) -> Math.abs(bpm - 72) <= 3 })
        assertEquals(100, ppgView.findViewById<ProgressBar>(R.id.pb_measure).progress)
        assertEquals("Measuring 100 %", ppgView.findViewById<TextView>(R.id.tv_progress).text.toString())
        assertTrue(events.toString(), events.containsAll(listOf(PPGLibEventType.CameraDriverCalibrationCompleted,
                PPGLibEventType.StressMonitorDetectedFirstPulse)))
        assertNull(failure)
    }

    @Test
    fun darkFramesGiveFingerDisappearedThenFingerGone() {
        assertNull(open())
        PPGLib.startPPGLib()
        idle(5)
        HostCamera.fingerOn = false
        idle(20)

        // This is an exact match. Within 5 s no pulse event is reported, and the dark frames raise
        // FingerDisappeared once before the failure arrives separately as FingerGone.
        assertEquals(listOf(PPGLibEventType.CameraDriverCalibrationCompleted, PPGLibEventType.CameraDriverFingerDisappeared), events)
        assertEquals(PPGLibFailedReasonType.CameraDriverFingerGone, failure!!.type)
        assertNull(heartRate)
    }

    @Test
    fun aFingerLiftedOffTheCentreReportsTheCentresOwnAverages() {
        val reported = ArrayList<Float>()
        val listener = object : CameraEventListener {
            override fun onSignalLost() {}
            override fun onCameraError(message: String) {}
            override fun onCalibrationFailed(luminanceVariant: Float) {}
            override fun onFingerDisappeared(crAverage: Float, luminanceAverage: Float) {
                reported += listOf(crAverage, luminanceAverage)
            }
            override fun onCalibrationCompleted(luminanceVariant: Float, focalLength: Float, autoExposureLock: Boolean, autoWhitebalanceLock: Boolean) {}
            override fun onSample(ppgValue: Float, cr: Float, ppgTime: Long) {}
            override fun onFingerLeft() {}
            override fun onFingerGone(crAverage: Float, luminanceAverage: Float) {}
            override fun onFingerRestored() {}
        }
        // The host camera started in setUp is stopped, so that only the frames built below reach
        // the driver.
        HostCamera.stop()
        val driver = CameraController(InternalParameters(), listener, activity)
        driver.camera = Camera.open()
        // NV21 frames of luma 150 whose red (V) fills the centre region, grey chroma around it.
        fun frame(red: Int) = ByteArray(640 * 480 * 3 / 2) { i ->
            val row = (i - 640 * 480) / 640
            // Each frame is 640*480*3/2 = 460800 bytes. Past the luma plane, i falls in a chroma
            // plane of 240 rows of 640 bytes. Chroma rows 60–179 and bytes 160–479 cover image
            // rows 120–359 and columns 160–479, the middle half in each direction. For example, i
            // = 307200 + 100*640 + 300 gives row 100 and column 300, which is inside. For luma
            // indices row comes out negative, but the first branch decides those bytes.
            val column = (i - 640 * 480) % 640
            (if (i < 640 * 480) 150 else if (row in 60 until 180 && column in 160 until 480) red else 128).toByte()
        }
        // The two frames differ only in the centre chroma value: 200 here and 140 in lifted.
        val fingerOn = frame(200)
        val lifted = frame(140)
        // Warm-up and calibration on the finger, then the finger is lifted for over 5 s.
        for (i in 0 until 400) {
            // The first 150 frames at 33 ms each last 4950 ms on the finger. The other 250 last
            // 8250 ms lifted.
            driver.onPreviewFrame(if (i < 150) fingerOn else lifted, driver.camera)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33))
        }

        // Only the first report is checked. Cr 140 is the lifted centre value and luminance 150 is
        // the luma fill, so the averages come from the centre region and not from the grey 128
        // around it, within a tolerance of 0.01.
        assertArrayEquals(floatArrayOf(140f, 150f), reported.take(2).toFloatArray(), 0.01f)
    }

    @Test
    fun deniedCameraPermissionIsReportedToTheOpenCallback() {
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        // When the permission is denied, the open callback receives a status with this type
        // instead of null.
        assertEquals(PPGLibOpenStatusType.CameraPermissionDenied, open()!!.type)
    }

    @Test
    fun emulatorFailedTypeReportsItsFailure() {
        // No preview TextureView is passed for this emulator type, and the open callback is
        // ignored.
        PPGLib.openPPGLib(activity, PPGLibTestType.StressCheckTestEmulatorFailed, 30, PPGLibGender.Male, ppgView, null,
                delegate, InternalParameters()) { }
        PPGLib.startPPGLib()
        idle(16)

        assertEquals(PPGLibFailedReasonType.EmulatorFail, failure!!.type)
        // The progress still reaches 100 before the emulator failure is reported.
        assertEquals(100, ppgView.findViewById<ProgressBar>(R.id.pb_measure).progress)
    }
}
