/*
 * Declares the callbacks a host implements to receive measurement events, a failure reason, or the
 * final heart rate with the hr_array string and measurement details.
 */
package com.dratefen.ppglib

import com.dratefen.ppglib.exception.PPGLibEvent
import com.dratefen.ppglib.exception.PPGLibFailedReason

import java.util.HashMap

interface PPGLibDelegate {
    fun PPGLibEventHappened(event: PPGLibEvent)
    fun PPGLibTestFailed(reason: PPGLibFailedReason)
    fun PPGLibTestConducted(heartRate: Float, hr_array: String, measureInfo: MeasureInformation, additionalData: HashMap<Any, Any>?)
}
