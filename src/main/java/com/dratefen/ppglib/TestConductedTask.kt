/*
 * Reports a passed test to PPGLib.delegate with a fixed 65.0, the given hrArray string, a new
 * MeasureInformation and null.
 */
package com.dratefen.ppglib

/**
 * テスト通過を通知する
 */
internal class TestConductedTask(private val hrArray: String) : Runnable {
    override fun run() {
        PPGLib.apply {
            delegate.PPGLibTestConducted(
                65.0f,
                hrArray,
                MeasureInformation(),
                null
            )
        }
    }
}
