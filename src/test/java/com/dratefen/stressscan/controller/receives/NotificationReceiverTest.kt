package com.dratefen.stressscan.controller.receives

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.SwitchCompat
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.view.activities.NotificationSettingActivity
import com.dratefen.stressscan.view.activities.SplashActivity
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

/** The daily reminder: the alarm posts the notification that opens the app, and is set again (J33). */
class NotificationReceiverTest : AppTest() {

    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun theAlarmPostsTheNotificationThatOpensTheAppAndIsSetAgain() {
        signIn()
        // The reminder time as base settings keep it.
        SharedPreferencesUtil.setNotificationTime(app, "21:00", 1)
        Robolectric.buildActivity(NotificationSettingActivity::class.java).setup().get()
                .findViewById<SwitchCompat>(R.id.sw_notification_setting_notification).performClick()
        val alarm = alarms.scheduledAlarms.single()

        // The alarm goes off at its time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarm.triggerAtTime - System.currentTimeMillis()))
        alarms.fireAlarm(alarm)
        waitFor { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.notification_title), shadowOf(notification).contentTitle)
        // Its tap opens the app, which counts the launch from the reminder.
        val launches = { FirebaseAnalytics.getInstance(app).loggedEvents.count { it.first == "launch_local_notification" } }
        val before = launches()
        notification.contentIntent.send()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, open.component!!.className)
        Robolectric.buildActivity(SplashActivity::class.java, open).setup()
        assertEquals(before + 1, launches())

        // The same reminder is set again (its day follows the wall clock, which the looper's clock doesn't move).
        val next = alarms.scheduledAlarms.single()
        val at = Calendar.getInstance().apply { timeInMillis = next.triggerAtTime }
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(100, shadowOf(next.operation).savedIntent.getIntExtra("INTENT_NOTIFICATIONID", 0))
    }

    @Test
    fun anIntentWithoutItsExtrasStillPostsButSetsNoAlarm() {
        // Missing hour and minute skip only the rescheduling (NotificationReceiver.kt).
        NotificationReceiver().onReceive(app, Intent(app, NotificationReceiver::class.java))
        assertEquals(1, notifications.allNotifications.size)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
