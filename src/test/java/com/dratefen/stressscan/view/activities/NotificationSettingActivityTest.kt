/*
 * Drives the notification settings screen under Robolectric and watches the shadow AlarmManager
 * while doing so. After signing in, it changes the first reminder time through its time picker and
 * then toggles that reminder's switch. It checks that the picked time is stored in
 * SharedPreferencesUtil slot 1, that an alarm exists only while the switch is on, and that a fresh
 * screen reads the stored time back. The time is set before the switch so that the alarm the
 * switch schedules can be checked against 08:15.
 */
package com.dratefen.stressscan.view.activities

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.support.v7.widget.SwitchCompat
import android.widget.TextView
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.receives.NotificationReceiver
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** The three reminder times and their switches, which set the alarms (J27). */
class NotificationSettingActivityTest : AppTest() {

    @Test
    fun aPickedTimeIsKeptAndTheSwitchSetsAndCancelsItsAlarm() {
        signIn()
        val screen = Robolectric.buildActivity(NotificationSettingActivity::class.java).setup().get()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val time = screen.findViewById<TextView>(R.id.tv_notification_setting_notification_time_text)
        assertEquals("21:00", time.text.toString())
        assertEquals("12:30", screen.findViewById<TextView>(R.id.tv_notification_setting_notification_time_text3).text.toString())

        time.performClick()
        // Idling the main looper lets the click's posted dialog show, so getLatestDialog returns
        // the time picker.
        shadowOf(Looper.getMainLooper()).idle()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(8, 15)
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("08:15", time.text.toString())
        assertEquals("08:15", SharedPreferencesUtil.getNotificationTime(app, 1))
        // Its switch is off: no alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())

        val switch = screen.findViewById<SwitchCompat>(R.id.sw_notification_setting_notification)
        switch.performClick()
        assertEquals("on", SharedPreferencesUtil.getNotificationPermission(app, 1))
        val alarm = alarms.scheduledAlarms.single()
        // The trigger time is read back in the default time zone, so an 08:15 local alarm must
        // come out as hour 8, minute 15, whatever date it falls on.
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(15, at.get(Calendar.MINUTE))
        // The alarm must lie in the future, so a time already past today has to land on a later
        // day.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        // The PendingIntent's saved intent shows that the alarm targets NotificationReceiver with
        // notification id 100 for this slot.
        val fired = shadowOf(alarm.operation).savedIntent
        assertEquals(NotificationReceiver::class.java.name, fired.component!!.className)
        assertEquals(100, fired.getIntExtra("INTENT_NOTIFICATIONID", 0))

        switch.performClick()
        assertEquals("off", SharedPreferencesUtil.getNotificationPermission(app, 1))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // The screen opens again on the kept time.
        val again = Robolectric.buildActivity(NotificationSettingActivity::class.java).setup().get()
        assertEquals("08:15", again.findViewById<TextView>(R.id.tv_notification_setting_notification_time_text).text.toString())
    }
}
