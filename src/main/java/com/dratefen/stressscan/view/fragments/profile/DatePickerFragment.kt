/*
 * Date picker dialog for profile input that opens on a given date and can cap the selectable
 * range. Callers set the listener, initial date and max date before the dialog is created, because
 * onCreateDialog reads them only then. The chosen date goes to the external listener.
 */
package com.dratefen.stressscan.view.fragments.profile

import android.app.DatePickerDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.DatePicker

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.DateFormatUtil

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import timber.log.Timber

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
    var listener: DatePickerDialog.OnDateSetListener? = null
    var init_date: Date? = null
    var max_date: Date? = null

    fun setDatePickerListener(l: DatePickerDialog.OnDateSetListener) {
        this.listener = l
    }

    fun setDate(date: Date) {
        this.init_date = date
    }

    fun setMaxDate(date: Date) {
        this.max_date = date
    }

    // デフォルト値を現在時刻に設定
    override fun onCreateDialog(savedInstanceState: Bundle?): DatePickerDialog {
        // Starts at the current time and is replaced by init_date when one was set.
        val c = Calendar.getInstance().apply {
            init_date?.let { this.time = it }
        }
        val year = c.get(Calendar.YEAR)
        // Calendar months are zero-based, matching what DatePickerDialog expects, so no adjustment
        // is made.
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // インスタンスを作って返す
        val date_picker_dialog =
                DatePickerDialog(context, R.style.DialogThemeHoloLight, listener, year, month, day)
        date_picker_dialog.datePicker.calendarViewShown = false
        date_picker_dialog.datePicker.spinnersShown = true

        // The title shows the initial date formatted with the DateFormatUtil.format7 pattern.
        val calendar_placeholder = SimpleDateFormat(DateFormatUtil.format7).format(c.time)
        date_picker_dialog.setTitle(calendar_placeholder)
        if (max_date != null )
            // maxDate takes epoch milliseconds. Without max_date the range stays open.
            date_picker_dialog.datePicker.maxDate = max_date!!.time

        return date_picker_dialog
    }

    // オーバーライド必須
    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        // The dialog was given listener rather than this fragment, so this override only logs.
        Timber.i("selected date::$year-${month}1-$day")
    }

}
