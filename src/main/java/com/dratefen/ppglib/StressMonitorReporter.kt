/*
 * Turns the pulse calculator's outcomes into library effects. Progress is stored in PPGLib.info
 * and posted through PPGLib.mainHandler, while finishing, time-out and abort stop the library and
 * post a result task to the main looper. Finger loss instead calls PPGLib.retry and hands an event
 * carrying the miss and outlier counts straight to the delegate on the calling thread.
 */
package com.dratefen.ppglib

import android.os.Handler
import android.os.Looper
import com.dratefen.ppglib.exception.PPGLibEvent
import com.dratefen.ppglib.exception.PPGLibEventType

internal open class StressMonitorReporter {
  open fun notifyProgress(progress: Int) {
    PPGLib.info.progress = progress
    PPGLib.mainHandler.post(ProgressTask(progress))
  }

  open fun notifyTestFailed(nonRestCount: Int, outlierCount: Int) {
    // Stop the test
    PPGLib.stopPPGLib()

    Handler(Looper.getMainLooper()).post(StressTimeUpTask(nonRestCount, outlierCount))
  }

  open fun notifyMeasurementFinished(rate: Float, samples: String, nonRestCount: Int, outlierCount: Int) {
    // The calculator calls this instead of notifyProgress once progress reaches 1, so this is
    // where 100 is reported.
    notifyProgress(100)

    // Stop the test
    PPGLib.stopPPGLib()
    Handler(Looper.getMainLooper()).post(StressTestConductedTask(nonRestCount, outlierCount, rate, samples))
  }

  open fun notifyFingerDisappeared(nonRestCount: Int, outlierCount: Int) {
    PPGLib.retry()


    val event = PPGLibEvent(
        PPGLibEventType.StressMonitorFingerDisappeared,
        measureInfo = PPGLib.info.copy()
    )
    event.userInfo["nNonRest"] = nonRestCount
    event.userInfo["nOutlier"] = outlierCount
    PPGLib.delegate.PPGLibEventHappened(event)
  }

  open fun notifyFirstPulse() {
    val event = PPGLibEvent(
        PPGLibEventType.StressMonitorDetectedFirstPulse,
        measureInfo = PPGLib.info.copy()
    )
    PPGLib.delegate.PPGLibEventHappened(event)
  }

  open fun notifyStressAborted(nonRestCount: Int, outlierCount: Int) {
    // Stop the test
    PPGLib.stopPPGLib()

    Handler(Looper.getMainLooper()).post(StressFingerGoneTask(nonRestCount, outlierCount))
  }
}
