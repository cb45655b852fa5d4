/*
 * Carries an event type and its measurement information as an exception; isRetryEvent is true only
 * for the three finger-disappeared types and false for every other type.
 */
package com.dratefen.ppglib.exception

import com.dratefen.ppglib.MeasureInformation

class PPGLibEvent(val type: PPGLibEventType, val measureInfo: MeasureInformation) : Exception() {
    var userInfo = hashMapOf<Any?, Any?>()

    val isRetryEvent: Boolean
        get() =
            when(type) {
                PPGLibEventType.CameraDriverFingerDisappeared,
                PPGLibEventType.TrendFingerDisappeared,
                PPGLibEventType.StressMonitorFingerDisappeared -> true;
                else -> false;
            }
}
