package com.dratefen.stressscan.controller.utils

import android.app.ProgressDialog
import android.content.Context

/**
 * The one progress dialog shown while a request runs. Showing a new one closes the previous one.
 */
object ComProgressDialog {
    private var mDialog: ProgressDialog? = null

    fun showDialog(context: Context?) {
        dismissDialog()
        val dialog = ProgressDialog(context)
        dialog.setCancelable(false)
        dialog.show()
        mDialog = dialog
    }

    fun dismissDialog() {
        mDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        mDialog = null
    }
}
