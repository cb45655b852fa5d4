/*
 * Shows the given progress value on PPGLib.ppgView when run.
 */
package com.dratefen.ppglib

internal class ProgressTask(val progress: Int): Runnable {
    override fun run() {
        PPGLib.ppgView.displayProgress(progress)
    }
}
