package com.dratefen.ppglib

/**
 * プログレス表示を0に戻す
 */
internal object ResetProgressTask : Runnable {
    override fun run() {
        // Sets the progress on PPGLib.ppgView back to 0.
        PPGLib.ppgView.displayProgress(0)
    }
}
