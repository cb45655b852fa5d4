/*
 * Holds the running counters and averages of one measurement, and packs them with the elapsed time
 * into a string-keyed map for event reporting.
 */
package com.dratefen.ppglib

import android.os.SystemClock
import java.util.UUID

/**
 * Record current information of this measure.
 */
data class MeasureInformation(
        var measureUUID: String = UUID.randomUUID().toString(),
        var progress: Int = 0,
        var testStartDate: Long = 0L,

        //Processing information

        var nRetry: Int = 0,
        var nFingerLeave: Int = 0,
        var nPressureChange: Int = 0,
        var currentAverageOfAcceptGrads: Float = 0f,
        var currentLuminanceVariant: Float? = null
) {

    /**
     * Returns seconds since testStartDate on the uptime clock, so testStartDate must come from
     * SystemClock.uptimeMillis; for example, a start of 10000 ms and a current time of 12500 ms
     * give 2.5.
     */
    fun duration(): Float {
        val now = SystemClock.uptimeMillis()
        return (now - this.testStartDate).toFloat()/1000f
    }

    fun eventData(): HashMap<String, Any> {
        val info = HashMap<String, Any>()
        info["duration"] = duration()
        info["progress"] = this.progress
        info["measureUUID"] = this.measureUUID


        info["nRetry"] = this.nRetry
        info["nFingerLeave"] = this.nFingerLeave
        info["nPressureChange"] = this.nPressureChange
        info["avgAcceptGrad"] = this.currentAverageOfAcceptGrads

        // The key is added only when a variant exists, because the map's value type Any cannot
        // hold null.
        currentLuminanceVariant?.let {lumVar -> info["luminanceVariant"] = lumVar }

        return info
    }
}
