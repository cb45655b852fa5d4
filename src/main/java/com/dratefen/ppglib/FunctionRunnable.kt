package com.dratefen.ppglib

/**
 * 別スレッドで関数を実行するためのクラス
 * @param func 実行する関数
 */
internal class FunctionRunnable(private val func: StressLevelTask) : Runnable {
    /**
     * 関数の実行
     */
    override fun run() {
        // Only the failure callback of the wrapped task is called.
        func.onFailure()
    }
}
