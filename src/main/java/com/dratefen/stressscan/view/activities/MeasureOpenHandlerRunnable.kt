/*
 * Starts a measurement once the library has opened. It switches the PPG view's progress text to
 * the analyzing message and sends a "start" event with the measure count and network type. It then
 * clears the activity's calibration and pulse flags, records the start time, starts the library
 * and prepares an interstitial ad.
 */
package com.dratefen.stressscan.view.activities

import android.content.Context
import android.net.ConnectivityManager
import com.dratefen.ppglib.PPGView
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.AdUtil
import com.dratefen.stressscan.controller.utils.EventTracker

class MeasureOpenHandlerRunnable(private val activity: MeasureActivity) : Runnable {
    override fun run() {

        /* measuring */
        activity.findViewById<PPGView>(R.id.vg_ppgview).post {
            activity.findViewById<PPGView>(R.id.vg_ppgview).changeProgressText(activity.getString(R.string.measure_analyzing))
        }

        /* network */
        val connManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connManager.activeNetworkInfo
        // A null activeNetwork (no connection) or any type other than mobile or Wi-Fi maps to
        // "No".
        val network = when (activeNetwork?.type) {
            ConnectivityManager.TYPE_MOBILE -> "WWAN"
            ConnectivityManager.TYPE_WIFI -> "WiFi"
            else -> {
                "No"
            }
        }

        val map = HashMap<String, Any>()
        map["nMeasure"] = activity.currentMeasureCount
        map["network"] = network
        EventTracker.sendEvent(EventTracker.Category.Measure, "start", "", map)

        // These values are reset before startPPGLib, so the new run begins with cleared flags and
        // a fresh start time.
        activity.calibrationCompleted = false
        activity.initialPulseDetected = false
        activity.startedAt = System.currentTimeMillis()

        activity.lib.startPPGLib()
        AdUtil.prepareInterstitial(activity)
    }

}
