package com.dratefen.stressscan.controller.utils

import android.content.res.Resources

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object DateFormatUtil {
    // 計測時刻 (localtime)
    const val format1 = "yyyy-MM-dd HH:mm:ss"
    // 記録画面のタイトル
    const val format2 = "yyyy/MM/dd HH:mm"
    // 選択日リストの時刻
    const val format3 = "HH:mm"
    // 選択日・お知らせの日付
    const val format4 = "yyyy/MM/dd"
    // カレンダーの年月
    const val format5 = "MMMM yyyy"
    // 曜日
    const val format6 = "EEE"
    // 生年月日ダイアログのタイトル
    const val format7 = "yyyy/MM/dd"

    // 曜日名を作るための基準日 (2017/01/01 は日曜日)
    const val dayFormat = "yyyy/MM/dd"
    const val daySunday = "2017/01/01"
    const val dayMonday = "2017/01/02"
    const val dayTuesday = "2017/01/03"
    const val dayWednesday = "2017/01/04"
    const val dayThursday = "2017/01/05"
    const val dayFriday = "2017/01/06"
    const val daySaturday = "2017/01/07"

    // API の日時 (例: 2018-05-01T12:34:56+0900, 2018-05-01T03:34:56Z)
    private const val apiFormat = "yyyy-MM-dd'T'HH:mm:ssX"

    fun getFormatDateToStr(format: String, date: Date?): String {
        if (date == null) return ""
        return SimpleDateFormat(format).format(date)
    }

    /**
     * Formats in the given time zone (the device's when none is given), or gives null for no date.
     */
    fun getFormatDateToStr(resources: Resources, date: Date?, pattern: String, timeZone: String? = null): String? {
        if (date == null) return null
        val formatter = SimpleDateFormat(pattern, resources.configuration.locale)
        timeZone?.let { formatter.timeZone = TimeZone.getTimeZone(it) }
        return formatter.format(date)
    }

    /**
     * Reads an API date, or gives null when there is none or it can't be read.
     */
    fun getDateFromString(date: String?): Date? {
        if (date.isNullOrEmpty()) return null
        return try {
            SimpleDateFormat(apiFormat).parse(date)
        } catch (e: ParseException) {
            null
        }
    }
}
