package com.dratefen.stressscan.controller.utils

import java.util.Calendar

object CalendarUtil {
    /**
     * The first day of the month shown on a calendar page. Page 72 + month is that month of
     * [year], so the 156 pages run from six years before it to six years after.
     */
    fun getDisplayCalendar(position: Int, year: Int): Calendar {
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(year + position / 12 - 6, position % 12, 1)
        return calendar
    }
}
