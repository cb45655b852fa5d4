/*
 * Function object that posts a DisplayUpdateTask to PPGLib.ppgView after delay milliseconds.
 */
package com.dratefen.ppglib

internal object PostDelayedLambda : (Int, Int, Long) -> Unit {
    override fun invoke(progressRate: Int, hr: Int, delay: Long) {
        PPGLib.ppgView.postDelayed(DisplayUpdateTask(progressRate, hr), delay)
    }
}
