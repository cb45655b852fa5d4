/*
 * Schedules and cancels a local notification alarm that is delivered to NotificationReceiver.
 * setNotification works out the next time the given hour and minute occur in the default time
 * zone, then sets a wake-up alarm. getPendingIntent builds the broadcast PendingIntent, using code
 * as its request code and carrying code, hour and minute as extras. cancelNotification rebuilds
 * the PendingIntent with the same code and receiver so AlarmManager can match it. Extras play no
 * part in that match, so the default -1 hour and minute still find the alarm.
 */
package com.dratefen.stressscan.controller.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.dratefen.stressscan.controller.receives.NotificationReceiver
import com.dratefen.stressscan.model.enumerate.BaseSetting

import java.util.Calendar
import java.util.TimeZone

import timber.log.Timber

object NotificationUtil {

    //ローカル通知設定 
    fun setNotification(context: Context, def_hour: Int, def_min: Int, code: Int) {

        Timber.i("setNotification def_hour = " + def_hour + " def_min = " + def_min)

        val def_time = Calendar.getInstance()
        def_time.timeInMillis = System.currentTimeMillis()
        def_time.timeZone = TimeZone.getDefault()
        def_time.set(Calendar.HOUR_OF_DAY, def_hour)
        def_time.set(Calendar.MINUTE, def_min)
        // Seconds are set to 0 on both calendars, so the comparison below is at minute precision.
        def_time.set(Calendar.SECOND, 0)

        val now = Calendar.getInstance()
        now.timeInMillis = System.currentTimeMillis()
        now.timeZone = TimeZone.getDefault()
        now.set(Calendar.SECOND, 0)


        // Example: at 14:30, a target of 14:30 or 09:00 moves to tomorrow, while 18:00 stays
        // today.
        if (def_time.time.compareTo(now.time) <= 0) {
            // 現在時刻より小さい（または等しい）場合、次の日から
            Timber.i("次の日へ繰越")
            // Calendar is lenient by default, so adding 1 on the last day of a month rolls over
            // into the next month.
            def_time.set(Calendar.DAY_OF_MONTH, def_time.get(Calendar.DATE) + 1)
        }

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val sender = getPendingIntent(context, code, def_hour, def_min)

        // setExactAndAllowWhileIdle can fire during Doze. Both exact branches set a one-shot
        // alarm; only the pre-KitKat branch repeats, every 86,400,000 ms (24 hours).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, def_time.timeInMillis, sender)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, def_time.timeInMillis, sender)
        } else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, def_time.timeInMillis, (1000 * 60 * 60 * 24).toLong(), sender)
        }
    }

    //ローカル通知解除
    fun cancelNotification(context: Context, code: Int) {
        Timber.i("cancelNotification")

        val sender = getPendingIntent(context, code)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(sender)
    }


    /**
     * hour and min default to -1 when the PendingIntent is built only to cancel an alarm.
     */
    private fun getPendingIntent(context: Context, code: Int, hour: Int = -1, min: Int = -1): PendingIntent {
        val rIntent = Intent(context, NotificationReceiver::class.java)
        rIntent.putExtra(BaseSetting.IntentExtraName.NOTIFICATIONID.intentName, code)
        rIntent.putExtra(BaseSetting.IntentExtraName.NOTIFICATION_HOUR.intentName, hour)
        rIntent.putExtra(BaseSetting.IntentExtraName.NOTIFICATION_MINUTE.intentName, min)

        return PendingIntent.getBroadcast(context, code, rIntent, PendingIntent.FLAG_UPDATE_CURRENT)

    }

}
