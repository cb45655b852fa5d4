/*
 * Handles the result of opening the PPG library. A null status means success and schedules
 * MeasureOpenHandlerRunnable on the UI thread. Any non-null status is passed to
 * activity.openFailed.
 */
package com.dratefen.stressscan.view.activities

import com.dratefen.ppglib.exception.PPGLibOpenStatus

class MeasureOpenHandlerCallback(private val activity: MeasureActivity) : Function1<PPGLibOpenStatus?, Unit> {
    override fun invoke(status: PPGLibOpenStatus?) {
        when (status) {
            null -> {
                try {
                    activity.runOnUiThread(MeasureOpenHandlerRunnable(activity))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else -> {
                activity.openFailed(status)
            }
        }
    }
}
