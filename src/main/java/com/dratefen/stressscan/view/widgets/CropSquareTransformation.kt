/*
 * Cuts a non-square bitmap down to its centred square as a Picasso transformation and recycles the
 * input. A square or null bitmap passes through unchanged.
 */
package com.dratefen.stressscan.view.widgets

import android.graphics.Bitmap

import com.squareup.picasso.Transformation

class CropSquareTransformation : Transformation {
    override fun key(): String? {
        return ""
    }

    override fun transform(source: Bitmap?): Bitmap? {

        return if (source != null && source.width != source.height) {
            val size = Math.min(source.width, source.height)
            // A 400x300 source gives size 300, x 50 and y 0.
            val x = (source.width - size) / 2
            val y = (source.height - size) / 2

            Bitmap.createBitmap(source, x, y, size, size).also {
                source.recycle()
            }

        } else source

    }
}
