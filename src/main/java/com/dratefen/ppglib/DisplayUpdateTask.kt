/*
 * Runnable that shows the given progress rate and heart rate on PPGLib.ppgView, progress first.
 */
package com.dratefen.ppglib

internal class DisplayUpdateTask(private val progressRate: Int, private val hr: Int) : Runnable {
    /**
     * プログレスと心拍数の表示を更新する
     */
    override fun run() {
        PPGLib.ppgView.displayProgress(progressRate)
        PPGLib.ppgView.displayHeartRate(hr)
    }
}
