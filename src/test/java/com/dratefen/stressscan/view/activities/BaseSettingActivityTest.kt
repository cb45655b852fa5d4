/*
 * Exercises the basic profile screen. The pick helper answers its date and time dialogs, and
 * fillBaseSettings enters a fixed birth date and gender and taps the action. The tests then read
 * the outcome from the server, the preferences and the shadow AlarmManager. Further cases check
 * that the action stays disabled until both fields are set, that a refused or offline save leaves
 * the screen open and the preferences empty, and that a refusal arriving after the screen is
 * destroyed raises no dialog.
 */
package com.dratefen.stressscan.view.activities

import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.receives.NotificationReceiver
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** Taps [id] and answers the date or time dialog it opens with [a] and [b] (and [c]). */
fun BaseActivity.pick(id: Int, a: Int, b: Int, c: Int = 0) {
    findViewById<View>(id).performClick()
    // Idling runs whatever the click posted, so the dialog is on screen before it is fetched as
    // the latest one.
    shadowOf(Looper.getMainLooper()).idle()
    val dialog = ShadowDialog.getLatestDialog()
    // A DatePickerDialog takes year, zero-based month and day; any other dialog must be a
    // TimePickerDialog, which takes hour and minute and ignores c.
    if (dialog is DatePickerDialog) dialog.updateDate(a, b, c) else (dialog as TimePickerDialog).updateTime(a, b)
    (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Idling again runs the positive button's listener, so the screen holds the picked value
    // before the caller goes on.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Opens base settings with [intent], picks 1990-04-05 and male, and taps the action. */
fun fillBaseSettings(intent: Intent, setUp: (BaseSettingActivity) -> Unit = {}): BaseSettingActivity {
    val settings = Robolectric.buildActivity(BaseSettingActivity::class.java, intent).setup().get()
    // Month 3 is April because picker months start at 0, which is why the server later holds
    // 1990-04-05.
    settings.pick(R.id.tv_base_setting_birth, 1990, 3, 5)
    settings.findViewById<View>(R.id.tv_base_setting_gender_male).performClick()
    setUp(settings)
    settings.findViewById<View>(R.id.bt_base_setting_action).performClick()
    return settings
}

/** Basic profile setup (J7): birth date, gender, three reminders → PATCH me, prefs, alarms. */
class BaseSettingActivityTest : AppTest() {

    @Test
    fun theProfileAndRemindersAreSentStoredAndScheduled() {
        val token = signIn(birth = "", gender = "")
        val settings = fillBaseSettings(Intent(app, BaseSettingActivity::class.java)) {
            // Only the first two switches are toggled, which turns them on and leaves the third
            // off, as the permission list checked below expects.
            it.pick(R.id.tv_base_setting_notification_time_text2, 8, 15)
            it.findViewById<View>(R.id.sw_base_setting_notification).performClick()
            it.findViewById<View>(R.id.sw_base_setting_notification2).performClick()
        }
        waitFor { settings.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        val me = JSONObject(call("GET", "/api/v1/me/", token = token))
        assertEquals("1990-04-05", me.getString("birth_date"))
        assertEquals("M", me.getString("gender"))
        // Locally the date is kept unpadded (1990-4-5) and the gender as MALE, while the server
        // holds 1990-04-05 and M.
        assertEquals("1990-4-5", SharedPreferencesUtil.getBirth(app))
        assertEquals("MALE", SharedPreferencesUtil.getGender(app))
        assertEquals("08:15", SharedPreferencesUtil.getNotificationTime(app, 2))
        assertEquals(listOf("on", "on", "off"), (1..3).map { SharedPreferencesUtil.getNotificationPermission(app, it) })
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        val times = alarms.map { Calendar.getInstance().apply { timeInMillis = it.triggerAtMs } }
        // One alarm per enabled reminder: the first at 21:00, a time this test never set, and the
        // second at the picked 08:15.
        assertEquals(setOf(21 to 0, 8 to 15), times.map { it[Calendar.HOUR_OF_DAY] to it[Calendar.MINUTE] }.toSet())
        assertEquals(2, alarms.size)
        assertTrue(alarms.all { shadowOf(it.operation).savedIntent.component!!.className == NotificationReceiver::class.java.name })
    }

    @Test
    fun theActionWaitsForBirthDateAndGender() {
        signIn(birth = "", gender = "")
        val settings = Robolectric.buildActivity(BaseSettingActivity::class.java).setup().get()
        val action = settings.findViewById<Button>(R.id.bt_base_setting_action)
        settings.findViewById<TextView>(R.id.tv_base_setting_gender_female).performClick()
        assertFalse(action.isEnabled)
        assertEquals(settings.getString(R.string.base_setting_action_disable), action.text)
        settings.pick(R.id.tv_base_setting_birth, 1985, 0, 2)
        assertTrue(action.isEnabled)
    }

    @Test
    fun aRefusedPatchOrNoNetworkLeaveTheScreenAndPrefsAsTheyWere() {
        signIn(birth = "", gender = "")
        // The "expired" token makes the server refuse the PATCH, so the login-failure message must
        // appear.
        SharedPreferencesUtil.setToken(app, "expired")
        val settings = fillBaseSettings(Intent(app, BaseSettingActivity::class.java))
        waitFor { dialogMessage() == settings.getString(R.string.login_msg_failed_to_login) }
        networkOff()
        settings.findViewById<View>(R.id.bt_base_setting_action).performClick()
        // No wait is needed here: offline, the network error is shown during the tap itself.
        assertEquals(settings.getString(R.string.network_error), dialogMessage())
        assertFalse(settings.isFinishing)
        assertEquals("", SharedPreferencesUtil.getBirth(app))
    }

    @Test
    fun aPatchRefusedAfterTheScreenWasLeftShowsNoDialog() {
        signIn(birth = "", gender = "")
        SharedPreferencesUtil.setToken(app, "expired")
        val screen = Robolectric.buildActivity(BaseSettingActivity::class.java).setup()
        screen.get().pick(R.id.tv_base_setting_birth, 1990, 3, 5)
        screen.get().findViewById<View>(R.id.tv_base_setting_gender_male).performClick()
        screen.get().findViewById<View>(R.id.bt_base_setting_action).performClick()
        // The screen is destroyed while the refused request is still pending; the sleep and the
        // idle give the reply time to arrive and be delivered.
        screen.pause().stop().destroy()
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals(app.getString(R.string.login_msg_failed_to_login), dialogMessage())
    }
}
