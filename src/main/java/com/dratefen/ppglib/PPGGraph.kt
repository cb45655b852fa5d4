package com.dratefen.ppglib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View

/**
 * A Graph to plot currently PPG values.
 */
class PPGGraph : View {

    /**
     * Number of values to store.
     */
    private val capacity = 160

    /**
     * Data storage.
     */
    private val samples: Array<Float> = Array(capacity) { 0f }
    private var sampleCount = 0
    private var writeIndex = 0

    /**
     * Paint for plotting.
     */
    private val paint: Paint

    /**
     * Counts draws; the scale is recomputed every 80 draws.
     */
    private var frameCounter = 0

    /**
     * Graph min and max values.
     */
    private var lowerBound = -0.5f
    private var upperBound = 0.5f
    private var range = upperBound - lowerBound

    private fun toScreenY(index: Int, height: Int): Float {
        val data = samples[wrapIndex(index)]
        // Values outside the bounds are pinned to the bottom or top edge.
        if (data < lowerBound) {
            return height.toFloat()
        } else if (data > upperBound) {
            return 0f
        } else {
            return height - (data - lowerBound) * height / range
        }
    }

    /**
     * Maps a position counted from the oldest sample to an array slot. Once the buffer is full,
     * writeIndex marks the oldest slot.
     */
    private fun wrapIndex(index: Int): Int {
        val newIndex = writeIndex + index
        return if (newIndex >= capacity) newIndex - capacity else newIndex
    }

    /**
     * Clear the stored samples.
     */
    fun reset() {
        // Stored values are not erased. A sampleCount of 0 keeps them from being drawn.
        sampleCount = 0
        writeIndex = 0
    }

    /**
     * Add a value to the queue for display.
     */
    fun addSample(value: Float) {

        // While the buffer fills, writeIndex stays 0, so the oldest sample is in slot 0. Once it
        // is full, each new value overwrites the oldest slot.
        if (sampleCount < capacity) {
            samples[sampleCount] = value
            sampleCount++
        } else {
            if (writeIndex == capacity) {
                writeIndex = 0
            }
            samples[writeIndex] = value
            writeIndex++
        }
    }

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        paint = Paint()
        // paint must already be assigned here, since setColor writes to it.
        setColor(ContextCompat.getColor(context, R.color.graph_tint))
        paint.color = ContextCompat.getColor(context, R.color.graph_tint)
    }

    fun setColor(color: Int) {
        paint.color = color
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (canvas != null) {

            frameCounter += 1
            // Until the 80th draw, the default bounds of -0.5 to 0.5 apply.
            if (frameCounter == 80) {
                frameCounter = 0

                //Find max and min for scaling.
                var _min: Float = 1f
                var _max: Float = -1f
                val halfSampleSize = sampleCount / 2
                //Scan only the first half of the samples, for a responsive range update.
                for (i in 0..halfSampleSize) {
                    val sample = samples[wrapIndex(i)]
                    if (sample > _max) {
                        _max = sample
                    }
                    if (sample < _min) {
                        _min = sample
                    }
                }
                // A scan that finds only zeros falls back to a fixed range.
                if (_max == 0f && _min == 0f) {
                    _min = -0.7f
                    _max = 0.5f
                }
                // For example, min -0.2 and max 0.4 give range 1.05, upper 0.625 and lower -0.425.
                val avg = (_min + _max) / 2
                range = (_max - _min) * 1.75f
                upperBound = avg + range / 2
                lowerBound = avg - range / 2
            }

            val unitX = canvas.width.toFloat() / capacity
            val left = 0
            // Nothing is drawn until two samples exist. Each line joins one sample to the next,
            // width/capacity apart.
            val right = sampleCount - 2
            for (i in left..right) {
                canvas.drawLine(i * unitX, toScreenY(i, canvas.height), (i + 1) * unitX, toScreenY(i + 1, canvas.height), paint)
            }
        }
    }
}
