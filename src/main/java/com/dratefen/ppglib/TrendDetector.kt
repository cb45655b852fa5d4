/*
 * Finds heartbeats in a raw signal one sample at a time and reports the interval between accepted
 * beats. addData keeps samples in a circular history, smooths them with a symmetric 15-tap filter
 * once 15 samples exist, and tracks each rise from a negative trough to the next peak; the rise's
 * height is its gradient and its interpolated zero crossing is its time. A gradient must pass a
 * minimum-interval check, an adaptive threshold built from a window of past gradients and, after
 * ten acceptances, a log-ratio check against their average. reset must run first, and reporter
 * must be set.
 */
package com.dratefen.ppglib

import java.util.Arrays

internal class TrendDetector(private val par: InternalParameters) {
  // FIR filter coefficients
  private val filter = arrayOf(0.04643963f, -0.0619195f, -0.06358657f, -0.00357228f, 0.08129641f,
      0.16237631f, 0.21920805f, 0.2395159f, 0.21920805f, 0.16237631f, 0.08129641f, -0.00357228f, -0.06358657f,
      -0.0619195f, 0.04643963f)

  /**
   * Index 15 is written before the first wrap check, so par.historySize must exceed 15.
   */
  private var samples: Array<DataWithTime>? = null
  private var historyIndex: Int = 0
  private var warmedUp = false

  private var intervalBuffer: Array<DataWithTime>? = null
  private var intervalBufferIndex = 0

  // Last pulse time in milliseconds
  private var lastPulseTime = 0L
  private var threshold = 0.0f

  private var thresholdWindow: FloatArray? = null
  private var thresholdWindowIndex = 0;

  private var wasNotified = false

  private var nAccept = 0
  private var nOutlier = 0
  private var nTooLarge = 0
  private var nTooShort = 0
  private var nSimilar = 0
  private var nSmall = 0

  private var recentGradients = Array<DataWithTime>(20, { _ -> DataWithTime(0f, 0L) })
  private var recentGradientIndex = 0

  lateinit var reporter: TrendReporter

  private var acceptedGradientValues: FloatArray? = null
  private var acceptedValueIndex: Int = 0
  private var haveEnoughAcceptedValues: Boolean = false
  private var gradientSum: Float = 0f
  private var gradientSumCount: Int = 0

  /**
   * Sorts a copy so the window keeps its arrival order, then scans gaps upward from the smallest
   * value; the top three values are never the upper end of a gap. The first relative gap above
   * gapRatio gives the upper value times thresholdFactor, for example with gapRatio 0.5, sorted
   * 1.0 then 4.0 give (4 - 1) / 4 = 0.75 and a threshold of 4 * thresholdFactor. With no such gap,
   * the smallest value times gapRatio is used.
   */
  private fun computeThreshold(array: FloatArray) : Float {
    val sorted = Arrays.copyOf(array, array.size)

    sorted.sort()

    for (i in 0..par.thresholdWindowSize - 2 - 3) {
      if ((sorted[i + 1] - sorted[i]) / sorted[i + 1] > par.gapRatio) {
        return sorted[i + 1] * par.thresholdFactor
      }
    }

    return sorted[0] * par.gapRatio
  }

  private fun updateThresholdWindow(value: Float) {
    for (i in 0..par.thresholdWindowSize - 2) {
      thresholdWindow!![i] = thresholdWindow!![i + 1]
    }
    thresholdWindow!![par.thresholdWindowSize - 1] = value

  }

  private fun descriptionForRecentGrads() : String {
    var recentString = ""
    for (i in 0..recentGradientIndex - 1) {
      val gradient = recentGradients[i]
      recentString += gradient.time.toString() + ":" + gradient.value.toString()
    }
    return recentString
  }

  /**
   * historyIndex already points past the newest sample, so the 15 slots read end at the newest
   * one, and negative positions wrap; with historySize 100 and historyIndex 3 it reads 88 to 99
   * and 0 to 2, centring the output 7 samples behind the newest input.
   */
  private fun filterAtIndex() : Float {
    val filterLength = filter.size

    var sum = 0f
    val index = historyIndex - filterLength / 2 - 1
    for (i in -filterLength / 2..filterLength / 2) {
      var curIndex = index + i
      if (curIndex < 0) {
        curIndex += par.historySize
      }
      sum += samples!![curIndex].value * filter[i + filterLength / 2]
    }
    return sum
  }

  private fun averageOfAccepted(): Float {
    var sum = 0f
    var n = 0
    for (value in acceptedGradientValues!!) {
      if (value > 0f) {
        sum += value
        n++
      }
    }

    return if (n == 0) {
      0f
    } else {
      sum / n
    }
  }

  fun reset() {
    samples = Array(par.historySize, { _ -> DataWithTime(0f, 0L) })
    historyIndex = 0
    warmedUp = false
    wasNotified = false

    prevGrad = DataWithTime(0f, 0L)
    grad = DataWithTime(0f, 0L)

    lastPulseTime = 0L
    threshold = 0f
    gradientSum = 0f
    gradientSumCount = 0

    thresholdWindow = FloatArray(par.thresholdWindowSize, { _ -> 0f })
    thresholdWindowIndex = 0;

    intervalBuffer = Array(par.intervalBufferSize, { _ -> DataWithTime(0f, 0L) })
    intervalBufferIndex = 0

    recentGradients = Array<DataWithTime>(20, { _ -> DataWithTime(0f, 0L) })
    recentGradientIndex = 0

    acceptedGradientValues = FloatArray(50)
    acceptedValueIndex = 0
    haveEnoughAcceptedValues = false

    nAccept = 0
    nOutlier = 0
    nTooLarge = 0
    nTooShort = 0
    nSimilar = 0
    nSmall = 0
  }

  private var prevGrad = DataWithTime(0f, 0L)
  private var grad = DataWithTime(0f, 0L)

  fun addData(value: DataWithTime) {
    samples!![historyIndex] = value
    historyIndex++

    if (!warmedUp) { // if warm up counter not finished
      if (historyIndex == 15) {
        warmedUp = true
      }
      reporter.reportTrend(0f)
    } else { // if we can start detecting pulses

      if (historyIndex == par.historySize) {
        historyIndex = 0
      }

      // filtered signal
      val signal = DataWithTime(value = filterAtIndex(),
          time = value.time)

      if (intervalBufferIndex == 0) {
        // a local minimum below zero starts an interval
        if (grad.value < 0f && prevGrad.value > grad.value && grad.value < signal.value) {
          // The trough and the value after it open the rise, so the buffer needs at least two
          // slots.
          intervalBuffer!![0] = grad
          intervalBuffer!![1] = signal
          intervalBufferIndex = 2
        }
      }
      else if (prevGrad.value < grad.value && grad.value > signal.value) {
        // The peak, grad, was appended on the previous call, so the last stored entry is the peak
        // value.
        val endIndex = intervalBufferIndex - 1
        val endValue = intervalBuffer!![endIndex].value
        val startValue = intervalBuffer!![0].value

        var success = false
        if (endValue < 0f) { // special case
          nOutlier++
        } else {
          val endGradient = endValue - startValue
          val largeGradient = endGradient >= par.maxGradient
          if (largeGradient) { // too large
            nTooLarge++
          } else {
            var pulseTime = 0L
            // Interpolates linearly to the zero crossing before the first positive value; (-0.2 at
            // 1000 ms) then (0.3 at 1040 ms) give alpha = 40 * 0.2 / 0.5 = 16 and a pulse time of
            // 1016.
            for (i in 1..endIndex) {
              val laterValue = intervalBuffer!![i]
              if (laterValue.value > 0f) {
                // interpolate the zero crossing
                val prevValue = intervalBuffer!![i - 1]
                val timeDelta = laterValue.time - prevValue.time
                val valDelta = -prevValue.value
                val valIntervalSize = laterValue.value - prevValue.value
                val alpha = timeDelta * valDelta / valIntervalSize
                pulseTime = (prevValue.time + alpha).toLong()

                break
              }
            }

            // For example max_hr 200 gives 300 ms, and a crossing that close to the last accepted
            // pulse is dropped.
            val minPulseInterval = 60000.0f / par.max_hr
            if ((pulseTime - lastPulseTime) <= minPulseInterval) { // trend is too short
              nTooShort++
            } else {
              // trend is valid, check its value
              if (recentGradientIndex == 20) recentGradientIndex = 0
              recentGradients[recentGradientIndex] = DataWithTime(endGradient, pulseTime)
              recentGradientIndex += 1

              // Until the window holds thresholdWindowSize gradients, they are only collected and
              // none is accepted; the threshold is first computed when it fills.
              if (thresholdWindowIndex == par.thresholdWindowSize) {
                if (!(endGradient < threshold)) { // seems that's the pulse we need
                  val avg = averageOfAccepted()

                  // logDiff is log10 of gradient over average, so once ten values are stored a
                  // gradient is rejected at about 6.3 times the average or more, or below a tenth
                  // of it.
                  val logA = Math.log10(endGradient.toDouble())
                  val logB = Math.log10(avg.toDouble())

                  val logDiff:Double = (logA - logB)

                  if (haveEnoughAcceptedValues && (logDiff >= 0.8 || logDiff < -1.0)) {
                    nSimilar++
                  } else {
                    success = true
                    nAccept++

                    gradientSumCount++
                    gradientSum += endGradient

                    // Prepare for next iteration
                    acceptedGradientValues!![acceptedValueIndex] = endGradient
                    acceptedValueIndex += 1

                    if (acceptedValueIndex == 10) { // average window is full
                      haveEnoughAcceptedValues = true
                    } else if (acceptedValueIndex == 50) { // circular buffer
                      acceptedValueIndex = 0
                    }

                    updateThresholdWindow(endGradient)
                    threshold = computeThreshold(thresholdWindow!!)
                  }
                } else { //weak gradient
                  // Weak gradients still enter the threshold window, so a run of weak beats can
                  // lower the threshold, while gradients rejected as dissimilar never do.
                  nSmall++
                  updateThresholdWindow(endGradient)
                  threshold = computeThreshold(thresholdWindow!!)
                }
              } else {
                thresholdWindow!![thresholdWindowIndex] = endGradient
                thresholdWindowIndex += 1
                if (thresholdWindowIndex == par.thresholdWindowSize) {
                  threshold = computeThreshold(thresholdWindow!!)
                }
              }

              // The first accepted pulse only sets lastPulseTime, so intervals are reported from
              // the second onward, together with the mean of every accepted gradient.
              if (success) {
                wasNotified = false
                if (lastPulseTime > 0) {
                  val avg = gradientSum / gradientSumCount
                  reporter.reportRate(pulseTime - lastPulseTime, avg)
                }

                lastPulseTime = pulseTime
              }
            }
          }
        }

        if (!success && lastPulseTime > 0) {
          // no pulse accepted for a while
          val deltaTime = value.time - lastPulseTime
          val info = TrendDebugInformation(
              nAccept, nOutlier, nTooLarge, nTooShort, nSimilar, nSmall, threshold, descriptionForRecentGrads(),
              gradientSum / gradientSumCount
          )
          // Past 5000 ms the disappearance is reported once, until the next acceptance resets
          // wasNotified; past 12000 ms finger-gone is reported on each later rejected peak.
          if (!wasNotified && deltaTime > 5000L) {
            wasNotified = true
            reporter.reportFingerDisappeared(info)
          } else if (deltaTime > 12000L) {
            reporter.reportFingerGone(info)
          }
        }
        intervalBufferIndex = 0
      } else {
        // A full buffer drops the open rise without storing the current value, so detection waits
        // for a new trough.
        if (intervalBufferIndex == intervalBuffer!!.size) {
          // interval buffer overflowed
          intervalBufferIndex = 0
        } else {
          intervalBuffer!![intervalBufferIndex] = signal
          intervalBufferIndex += 1
        }
      }

      prevGrad = grad
      grad = signal

      reporter.reportTrend(signal.value)
    }
  }
}
