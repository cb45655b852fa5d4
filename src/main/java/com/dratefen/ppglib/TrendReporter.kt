/*
 * Connects the trend detector to the rest of PPGLib: each accepted interval goes to
 * PPGLib.stressMonitor.logInterval with the test start time, and the detector's debug snapshot
 * goes into a finger event or a posted TrendFingerGoneTask.
 */
package com.dratefen.ppglib

import android.os.Handler
import android.os.Looper
import com.dratefen.ppglib.exception.PPGLibEvent
import com.dratefen.ppglib.exception.PPGLibEventType

/**
 * Sends detector results to PPGLib; trend points and rate go through PPGLib.mainHandler.
 */
internal open class TrendReporter {
  open fun reportFingerDisappeared(info: TrendDebugInformation) {
    // Retry the measurement
    PPGLib.retry()


    // Built after PPGLib.retry and handed to the delegate directly on the calling thread.
    val event = PPGLibEvent(
        PPGLibEventType.TrendFingerDisappeared,
        measureInfo = PPGLib.info.copy()
    )
    for (entry in info.toMap().entries) {
      event.userInfo[entry.key] = entry.value
    }
    PPGLib.delegate.PPGLibEventHappened(event)
  }

  open fun reportFingerGone(info: TrendDebugInformation) {
    Handler(Looper.getMainLooper()).post(TrendFingerGoneTask(info))
  }

  open fun reportRate(interval: Long, average: Float) {
    PPGLib.stressMonitor.logInterval(PPGLib.mTestStartTime, interval)


    PPGLib.info.currentAverageOfAcceptGrads = average
    // Converts the interval in milliseconds to beats per minute, for example 800 ms to 75.
    PPGLib.mainHandler.post(HeartRateTask(1000.0f / interval * 60.0f))
  }

  open fun reportTrend(value: Float) {
    PPGLib.mainHandler.post(TrendTask(value))
  }
}
