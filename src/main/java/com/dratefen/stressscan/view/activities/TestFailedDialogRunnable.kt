/*
 * When a measurement fails, shows a dialog that cannot be cancelled and offers two choices. Retry
 * resets the activity and reopens the PPG library for a stress-check test. Show guide opens the
 * measurement guide on top of the activity without finishing it. The caller supplies the message
 * and the retry button label.
 */
package com.dratefen.stressscan.view.activities

import android.content.Intent
import android.support.v7.app.AlertDialog
import com.dratefen.ppglib.InternalParameters
import com.dratefen.ppglib.PPGLibTestType
import com.dratefen.stressscan.R
import timber.log.Timber

/**
 * 測定失敗時に、再試行か測定ガイド表示かを選ばせるダイアログを表示する
 */
internal class TestFailedDialogRunnable(val activity: MeasureActivity, val message: String, val retryButtonTitle: String) : Runnable {
    override fun run() {
        AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(retryButtonTitle) { dialog, which ->
                    dialog.dismiss()
                    // State is reset before the library is reopened, with the same age, gender and
                    // views as before and fresh InternalParameters. MeasureOpenHandlerCallback
                    // receives the result of opening.
                    activity.initializeForMeasure()
                    activity.lib.openPPGLib(
                            activity,
                            PPGLibTestType.StressCheckTest,
                            activity.currentUserAge,
                            activity.currentUserGender,
                            activity.findViewById(R.id.vg_ppgview),
                            activity.findViewById(R.id.txv_camera_preview),
                            activity,
                            InternalParameters(),
                            MeasureOpenHandlerCallback(activity)
                    )
                }
                .setPositiveButton(activity.getString(R.string.measure_alert_show_guide)) { dialog, which ->
                    Timber.d("show guide from $activity")
                    dialog.dismiss()
                    // The measure activity is not finished, so returning from the guide comes back
                    // to this screen.
                    val intent = Intent(activity.applicationContext, MeasureGuideActivity::class.java)
                    activity.startActivity(intent)
                }
                .setCancelable(false)
                .create()
                .show()
    }
}
