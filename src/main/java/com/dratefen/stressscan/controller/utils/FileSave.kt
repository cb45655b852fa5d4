/*
 * Stores, deletes and locates files by name in the app's cache directory. saveJpeg writes a bitmap
 * as JPEG at quality 75, and a null bitmap leaves an empty file.
 */
package com.dratefen.stressscan.controller.utils

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object FileSave {

    fun saveJpeg(ctx: Context, bitmap: Bitmap?, filename: String): File {
        FileOutputStream(getFile(ctx, filename)).use { out -> bitmap?.compress(Bitmap.CompressFormat.JPEG, 75, out) }
        return getFile(ctx, filename)
    }

    fun deleteFile(ctx: Context, filename: String): Boolean =
            getFile(ctx, filename).delete()

    /**
     * Only resolves the path; the file need not exist.
     */
    fun getFile(ctx: Context, fileName: String): File =
            File(ctx.cacheDir, fileName)
}
