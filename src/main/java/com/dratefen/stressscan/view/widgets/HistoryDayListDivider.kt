/*
 * Draws a one-pixel line in the sub text colour under each visible row of a RecyclerView, inset by
 * the list's left and right padding.
 */
package com.dratefen.stressscan.view.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView

import com.dratefen.stressscan.R

/**
 * A one-pixel line under every row of a list.
 */
class HistoryDayListDivider(context: Context) : RecyclerView.ItemDecoration() {
    private val mPaint = Paint()

    init {
        mPaint.color = ContextCompat.getColor(context, R.color.sub_text_color)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val bottom = child.bottom.toFloat()
            // No space is reserved for the line, because getItemOffsets isn't overridden. The
            // rectangle covers the one pixel row that starts at the child's bottom edge.
            c.drawRect(parent.paddingLeft.toFloat(), bottom, (parent.width - parent.paddingRight).toFloat(), bottom + 1, mPaint)
        }
    }
}
