/*
 * Time picker dialog for choosing the notification time, opening on a default hour and minute.
 * Callers set the listener and the defaults before the dialog is created.
 */
package com.dratefen.stressscan.view.fragments.profile

import android.app.TimePickerDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.TimePicker

import com.dratefen.stressscan.R

import timber.log.Timber

class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {
    var listener: TimePickerDialog.OnTimeSetListener? = null
    /**
     * Both default to 0, so the picker opens at 00:00 unless setDefault is called first.
     */
    var def_hour: Int = 0
    var def_min: Int = 0

    fun setTimePickerListener(l: TimePickerDialog.OnTimeSetListener) {
        this.listener = l
    }

    fun setDefault(hour: Int, min: Int) {
        def_hour = hour
        def_min = min
    }

    /**
     * Builds a 24-hour picker (the final true) that reports the chosen time to listener, not to
     * this fragment.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): TimePickerDialog {

        // インスタンスを作って返す
        val time_picker_dialog =
                TimePickerDialog(context, R.style.DialogThemeHoloLight, listener, def_hour, def_min, true)
        time_picker_dialog.setTitle(context.getString(R.string.notification_setting_notification_time_title))

        return time_picker_dialog
    }

    // オーバーライド必須
    override fun onTimeSet(view: TimePicker, hour: Int, min: Int) {
        // Only logs, since the dialog delivers the time to listener.
        Timber.i("selected date::$hour-$min")
    }

}
