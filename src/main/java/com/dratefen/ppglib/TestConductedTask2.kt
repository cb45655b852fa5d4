package com.dratefen.ppglib

/**
 * Reports a finished test; the counts go to the delegate as userInfo.
 */
internal class TestConductedTask2(
        val nonRestCount: Int,
        val outlierCount: Int,
        val value: Float,
        val name: String
) : Runnable {
    override fun run() {
        val userInfo = hashMapOf<Any, Any>(
                "nNonRest" to nonRestCount,
                "nOutlier" to outlierCount
        )
        PPGLib.delegate.PPGLibTestConducted(value, name, PPGLib.info.copy(), userInfo)
    }
}
