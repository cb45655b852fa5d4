/*
 * Draws a square grid of lines across this layout's full size, spaced 8 dp apart and coloured from
 * the graph_rules resource; it draws the horizontal lines first, then the vertical ones, each run
 * starting at the top or left edge.
 */
package com.dratefen.ppglib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.LinearLayout

class PPGGraphBackgroundView : LinearLayout {
    private val gridPaint = Paint()
    /**
     * Holds 8 dp in pixels, so at density 2.0 the lines are 16 px apart.
     */
    private val gridSpacing = resources.displayMetrics.density * 8.0f

    constructor(context: Context, attrs: AttributeSet): this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.let {
            gridPaint.color = ContextCompat.getColor(context, R.color.graph_rules)
            var i: Int
            var j: Int
            var divisions: Int

            // The <= bound draws a line at the far edge when one fits; a 100 px height at 16 px
            // spacing gives 6 divisions and 7 lines, the last at y=96.
            divisions = (it.height / gridSpacing).toInt()
            i = 0
            while (i <= divisions) {
                val y = i * gridSpacing
                it.drawLine(0f, y, it.width.toFloat(), y, gridPaint)
                i++
            }

            divisions = (it.width / gridSpacing).toInt()
            j = 0
            while (j <= divisions) {
                val x = j * gridSpacing
                it.drawLine(x, 0f, x, it.height.toFloat(), gridPaint)
                j++
            }
        }
    }
}
