/*
 * Exception reporting an open status; type stays undefined until it is assigned.
 */
package com.dratefen.ppglib.exception

class PPGLibOpenStatus : Exception() {
    var type: PPGLibOpenStatusType = PPGLibOpenStatusType.undefined
    var userInfo = hashMapOf<Any?, Any?>()
}
