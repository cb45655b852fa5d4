package com.dratefen.ppglib

import kotlin.math.sin

/**
 * トレンド表示に値を追加する
 */
internal class AddTrendTask(private val angle: Double) : Runnable {
    override fun run() {
        // Halving the sine keeps values within -0.5..0.5; e.g. angle = π/2 gives 0.5.
        PPGLib.ppgView.addTrend((sin(angle) / 2.0).toFloat())
    }
}
