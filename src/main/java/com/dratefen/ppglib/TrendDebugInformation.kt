/*
 * Holds a fixed snapshot of the trend detector's counters, its last threshold, a text log of
 * recent gradients and the mean accepted gradient. toMap is the only way to read the private
 * fields, and it flattens them under short string keys.
 */
package com.dratefen.ppglib

data class TrendDebugInformation(
    private val numberOfAcceptGrad: Int = 0,
    private val numberOfNonZeroGrad: Int = 0,
    private val numberOfTooLargeGrad: Int = 0,
    private val numberOfTooShortIntervalGrad: Int = 0,
    private val numberOfOutlierGrad: Int = 0,
    private val numberOfSmallGrad: Int = 0,
    private val lastGradThreshold: Float = 0f,
    private val recentGradsWithTimes: String = "",
    private val averageOfAllAcceptedGrad: Float = 0f
) {
  /**
   * TrendReporter copies these entries into an event's userInfo, so these keys are the names the
   * delegate sees.
   */
  fun toMap() : HashMap<String, Any> {
    val map = HashMap<String, Any>()
    map["nAccept"] = numberOfAcceptGrad
    map["nNonzero"] = numberOfNonZeroGrad
    map["nToolarge"] = numberOfTooLargeGrad
    map["nTooshort"] = numberOfTooShortIntervalGrad
    map["nOutlier"] = numberOfOutlierGrad
    map["nSmall"] = numberOfSmallGrad
    map["gradThreshold"] = lastGradThreshold
    map["recentGrads"] = recentGradsWithTimes
    map["avgAllAccept"] = averageOfAllAcceptedGrad
    return map
  }
}
