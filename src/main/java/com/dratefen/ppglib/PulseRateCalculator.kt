/*
 * Turns peak intervals into beats-per-minute rates and tracks the state of one measurement run.
 * Each logInterval call first checks the overall time limit. It then either counts an out-of-range
 * rate toward the finger-loss limits, or stores a valid interval and reports progress until the
 * measurement duration has passed since the first valid pulse, when the average rate is sent. The
 * reporter must be assigned before the first call, and reset prepares a new run.
 */
package com.dratefen.ppglib

import android.os.SystemClock

internal class PulseRateCalculator(private val par: InternalParameters) {
    private var intervals: Array<Long>
    private var intervalCount: Int = 0
    private var recordedSamples: String = ""

    private var firstPulseTime: Long? = null
    private var lastRate: Float = 0f

    private var missedCount: Int = 0
    private var intervalSum: Long = 0L

    private var nonRestCount: Int = 0
    private var outlierCount: Int = 0

    init {
        // Populate array with 0
        intervals = Array(par.maxPulseCount, { _ -> 0L })
    }

    lateinit var reporter: StressMonitorReporter

    /**
     * Averages the stored intervals in milliseconds and converts the mean to beats per minute; for
     * example intervals of 800 and 800 ms give a mean of 800, and 60 / 800 * 1000 = 75.
     */
    private fun calculateRate() : Float {
        var sum = 0f
        for (i in 0..intervalCount) {
            sum = sum + intervals[i]
        }
        sum = sum / intervalCount
        return 60.0f / sum * 1000.0f
    }

    fun reset() {
        intervalCount = 0
        missedCount = 0
        recordedSamples = ""
        intervals = Array(par.maxPulseCount, { _ -> 0L })

        firstPulseTime = null

        nonRestCount = 0
        outlierCount = 0
        lastRate = 0f
    }

    /**
     * peakInterval is in milliseconds, so 800 ms gives 1000 / 800 * 60 = 75 BPM; testStartTime
     * must be on the SystemClock.uptimeMillis clock for the elapsed time to mean anything.
     */
    fun logInterval(testStartTime: Long, peakInterval: Long) {
        // Compute rate (BPM)
        val rate = 1000.0f / peakInterval * 60.0f

        // Current time minus experiment start time
        val timeFromStart = SystemClock.uptimeMillis() - testStartTime

        // if longer than max wait time
        if (timeFromStart > par.maxWaitTime * 1000.0f) {
            reporter.notifyTestFailed(nonRestCount, outlierCount)
        }
        else if (rate < par.minRate || rate > par.maxRate) { // skip 'rate' if it is out of range
            nonRestCount++
            missedCount++
            intervalSum += peakInterval
            // Both limits match only on equality, so each fires once per run of consecutive
            // misses; the finger limit is checked first, so an abort limit equal to it never
            // fires.
            if (missedCount == par.fingerMissLimit) {
                reporter.notifyFingerDisappeared(nonRestCount, outlierCount)
            } else if (missedCount == par.abortMissLimit) {
                reporter.notifyStressAborted(nonRestCount, outlierCount)
            }
        } else { // Valid rate
            // Is it first valid pulse?
            if (firstPulseTime == null) {
                firstPulseTime = timeFromStart
                reporter.notifyFirstPulse()
            }

            // A valid rate ends the run of misses, so the limits count only consecutive
            // out-of-range intervals.
            missedCount = 0
            intervalSum = 0L

            // Detect outlier
            // Exclusive case for first pulse
            if (lastRate != 0f && (rate < lastRate / 2 || rate > lastRate * 2)) {
                // A rate below half or above double the previous valid rate is counted as an
                // outlier, but it is still stored and averaged.
                outlierCount++
            }

            lastRate = rate

            // Save correct pulses for rate computing
            intervals[intervalCount] = peakInterval
            // intervals has par.maxPulseCount slots, which caps how many valid pulses one run can
            // store.
            intervalCount++

            // for debugging
            recordedSamples += (timeFromStart / 1000.0f).toString() + ":" + rate.toString() + ","

            // Create and send notification to delegate about pulse progress
            val sinceFirstPulse = (timeFromStart - firstPulseTime!!).toFloat()
            val durationMillis = par.measureDuration * 1000f
            // Progress counts from the first valid pulse, not from the test start: with
            // measureDuration 30, a pulse 15 s after the first gives 0.5, reported as 50.
            val progress = sinceFirstPulse / durationMillis
            if (progress >= 1.0f) {
                val rateAverage = calculateRate()
                reporter.notifyMeasurementFinished(rateAverage, recordedSamples, nonRestCount, outlierCount)
            } else {
                reporter.notifyProgress((100.0f * progress).toInt())
            }
        }
    }
}
