/*
 * Handles the alarm broadcast for routine reminders. It posts a single notification that opens
 * SplashActivity with the notification flag set. On API 19 and above it then schedules the next
 * alarm through NotificationUtil, using the hour and minute carried in the intent. The steps run
 * in order: build the launch PendingIntent, ensure the channel exists, clear the old
 * notifications, post the new one, then reschedule.
 */
package com.dratefen.stressscan.controller.receives

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.NotificationUtil
import com.dratefen.stressscan.model.enumerate.BaseSetting.IntentExtraName
import com.dratefen.stressscan.view.activities.SplashActivity
import timber.log.Timber

/**
 * 定期通知用アラーム受信[BroadcastReceiver]
 */
class NotificationReceiver : BroadcastReceiver() {

    /**
     * 通知発行処理
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // The platform types both parameters as nullable, so the method does nothing if either is
        // missing.
        if (null == intent || null == context) {
            return
        }
        // A missing extra gives 0. This id is the PendingIntent request code here and is also
        // passed on when the alarm is rescheduled.
        val notificationId = intent.getIntExtra(IntentExtraName.NOTIFICATIONID.intentName, 0)
        val intentForeground = Intent(context, SplashActivity::class.java).apply {
            putExtra(IntentExtraName.NOTIFICATION_FLG.intentName, true)
        }
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent with the same request code and
        // replaces its extras with the new ones.
        val pendingIntentLaunchApp = PendingIntent.getActivity(context, notificationId, intentForeground, PendingIntent.FLAG_UPDATE_CURRENT)
        val channelId = context.getString(R.string.notification_channel_routine_alarm_id)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android 8.0 on. Creating a channel whose id already exists does
        // not reset its importance, so calling this on every alarm does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(channelId,
                    context.getString(R.string.notification_title), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val builder = NotificationCompat.Builder(context, channelId).apply {
            setSmallIcon(R.drawable.ic_notice)
            setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
            setTicker(context.resources?.getString(R.string.notification_ticker))
            setWhen(System.currentTimeMillis())
            setContentTitle(context.resources?.getString(R.string.notification_title))
            setContentText(context.resources?.getString(R.string.notification_body))
            setColor(Color.WHITE)
            setContentIntent(pendingIntentLaunchApp)
            setAutoCancel(true)
        }
        val notification = builder.build()
        // Clears every notification from this app, so only the new reminder stays visible.
        notificationManager.cancelAll()
        // A string resource id serves as a fixed notification id, so each post replaces the last
        // one.
        notificationManager.notify(R.string.app_name, notification)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The default of -1 marks a missing extra. Rescheduling happens only when both the
            // hour and the minute are present, for example 7 and 30.
            val hour = intent.getIntExtra(IntentExtraName.NOTIFICATION_HOUR.intentName, -1)
            val minute = intent.getIntExtra(IntentExtraName.NOTIFICATION_MINUTE.intentName, -1)
            if (hour >= 0 && minute >= 0) {
                Timber.i("Renew Notification $hour:$minute")
                NotificationUtil.setNotification(context, hour, minute, notificationId)
            }
        }
    }
}
