/*
 * Wraps a failure type and its measurement information in a throwable exception.
 */
package com.dratefen.ppglib.exception

import com.dratefen.ppglib.MeasureInformation

class PPGLibFailedReason(val type: PPGLibFailedReasonType,
                         val measureInfo: MeasureInformation) : Exception() {
    var userInfo = hashMapOf<Any?, Any?>()
}
