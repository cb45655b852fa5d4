/*
 * Invoked with no arguments, it moves to the main thread, closes the progress dialog and shows a
 * retry message on the PPG view.
 */
package com.dratefen.stressscan.view.activities

import com.dratefen.ppglib.PPGView
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.ComProgressDialog

internal class ConnectionFailedHandler(val activity: MeasureActivity) : Function0<Unit> {
    override fun invoke() {
        // The dialog and view are touched only inside this posted block, so the caller may invoke
        // it from any thread.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            ComProgressDialog.dismissDialog()
            activity.findViewById<PPGView>(R.id.vg_ppgview)
                    .displayMessage(
                            "通信に失敗しました。やり直してください。",
                            5 * 1000L
                    )
        }
    }
}
