/*
 * Lets the user view and edit three daily notification times, each with its own on/off switch. On
 * create, each slot's saved "HH:mm" text is read through SharedPreferencesUtil, or the companion
 * default is kept when nothing is stored. The time is shown in a TextView and kept in the hour and
 * minute fields. Picking a new time saves the formatted label and reschedules through
 * setNotification, which cancels the slot's previous notification and sets a new one only when
 * that slot's switch is on. Toggling a switch saves an ON/OFF string and schedules or cancels
 * using the stored time, with slots mapped to notification IDs by getNotificationId.
 */
package com.dratefen.stressscan.view.activities

import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.dratefen.stressscan.MyApplication
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.Const
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.controller.utils.NotificationUtil
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.enumerate.BaseSetting
import com.dratefen.stressscan.view.fragments.profile.TimePickerFragment
import java.text.SimpleDateFormat

class NotificationSettingActivity: BaseActivity() {

    /**
     * Current time per slot; starts at the defaults, is overwritten by the saved value in onCreate
     * and by each picker result, and is read by the switch listeners, so turning a switch on
     * schedules the most recently picked time.
     */
    var notification1_hour = NOTIFICATION_1_DEF_TIME_HOUR
    var notification1_min = NOTIFICATION_1_DEF_TIME_MIN
    var notification2_hour = NOTIFICATION_2_DEF_TIME_HOUR
    var notification2_min = NOTIFICATION_2_DEF_TIME_MIN
    var notification3_hour = NOTIFICATION_3_DEF_TIME_HOUR
    var notification3_min = NOTIFICATION_3_DEF_TIME_MIN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_setting)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar.setNavigationIcon(R.drawable.ic_back_green)
        setSupportActionBar(toolbar)
        // The non-null assertion relies on setSupportActionBar having just installed the toolbar
        // as the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = this@NotificationSettingActivity.resources.getString(R.string.notification_setting_bar_title)

        EventTracker.updateUserSegmentProperty()

        // 1
        val view1 = findViewById<TextView>(R.id.tv_notification_setting_notification_time_text)
        // The stored text is what createNotificationDateFormat produced, such as "07:05"; an empty
        // string leaves the default in place.
        var notification_str = SharedPreferencesUtil.getNotificationTime(this, 1)
        if(notification_str.isNotEmpty()){
            // Parsing and then reformatting with "HH" and "mm" splits the text into integers, for
            // example "21:30" gives hour 21 and minute 30; the stored text must match the "HH:mm"
            // pattern.
            val date = SimpleDateFormat("HH:mm").parse(notification_str)
            notification1_hour = SimpleDateFormat("HH").format(date).toInt()
            notification1_min = SimpleDateFormat("mm").format(date).toInt()
        }
        view1.text = createNotificationDateFormat(notification1_hour, notification1_min)

        view1.setOnClickListener {
            // The picker opens at the slot's current time rather than the default.
            showTimePickerDialog(supportFragmentManager, notification1_hour, notification1_min) { hour, min ->
                view1.text = createNotificationDateFormat(hour, min)
                notification1_hour = hour
                notification1_min = min
                // The saved text is the label just written, so it has exactly the format parsed at
                // load.
                SharedPreferencesUtil.setNotificationTime(this, view1.text.toString(), 1)
                // The switch state is read when the time is picked. If the switch is off, the old
                // notification is cancelled and no new one is set, but the new time stays saved
                // for when the switch is turned on.
                setNotification(this, 1, notification1_hour, notification1_min, findViewById<SwitchCompat>(R.id.sw_notification_setting_notification).isChecked)
            }
        }

        // 2
        val view2 = findViewById<TextView>(R.id.tv_notification_setting_notification_time_text2)
        // Same load-and-fallback as slot 1, reusing notification_str; this slot's default is
        // 07:00.
        notification_str = SharedPreferencesUtil.getNotificationTime(this, 2)
        if(notification_str.isNotEmpty()){
            val date = SimpleDateFormat("HH:mm").parse(notification_str)
            notification2_hour = SimpleDateFormat("HH").format(date).toInt()
            notification2_min = SimpleDateFormat("mm").format(date).toInt()
        }
        view2.text = createNotificationDateFormat(notification2_hour, notification2_min)

        view2.setOnClickListener {
            showTimePickerDialog(supportFragmentManager, notification2_hour, notification2_min) { hour, min ->
                view2.text = createNotificationDateFormat(hour, min)
                notification2_hour = hour
                notification2_min = min
                SharedPreferencesUtil.setNotificationTime(this, view2.text.toString(), 2)
                setNotification(this, 2, notification2_hour, notification2_min, findViewById<SwitchCompat>(R.id.sw_notification_setting_notification2).isChecked)
            }
        }

        // 3
        val view3 = findViewById<TextView>(R.id.tv_notification_setting_notification_time_text3)
        // Same again for slot 3, whose default is 12:30.
        notification_str = SharedPreferencesUtil.getNotificationTime(this, 3)
        if(notification_str.isNotEmpty()){
            val date = SimpleDateFormat("HH:mm").parse(notification_str)
            notification3_hour = SimpleDateFormat("HH").format(date).toInt()
            notification3_min = SimpleDateFormat("mm").format(date).toInt()
        }
        view3.text = createNotificationDateFormat(notification3_hour, notification3_min)

        view3.setOnClickListener {
            showTimePickerDialog(supportFragmentManager, notification3_hour, notification3_min) { hour, min ->
                view3.text = createNotificationDateFormat(hour, min)
                notification3_hour = hour
                notification3_min = min
                SharedPreferencesUtil.setNotificationTime(this, view3.text.toString(), 3)
                setNotification(this, 3, notification3_hour, notification3_min, findViewById<SwitchCompat>(R.id.sw_notification_setting_notification3).isChecked)
            }
        }

        // The title and time-label strings are format resources filled in with the slot number 1,
        // 2 or 3.
        findViewById<TextView>(R.id.tv_notification_setting_title).text = resources.getString(R.string.setting_notification_count, 1)
        findViewById<TextView>(R.id.tv_notification_setting_time_title).text = resources.getString(R.string.setting_notification_time, 1)
        findViewById<TextView>(R.id.tv_notification_setting_title2).text = resources.getString(R.string.setting_notification_count, 2)
        findViewById<TextView>(R.id.tv_notification_setting_time_title2).text = resources.getString(R.string.setting_notification_time, 2)
        findViewById<TextView>(R.id.tv_notification_setting_title3).text = resources.getString(R.string.setting_notification_count, 3)
        findViewById<TextView>(R.id.tv_notification_setting_time_title3).text = resources.getString(R.string.setting_notification_time, 3)

        var sw_notification_setting_notification = findViewById<SwitchCompat>(R.id.sw_notification_setting_notification)
        var notification_time_flg = SharedPreferencesUtil.getNotificationPermission(this, 1)
        // The switch shows on only when the stored flag equals NOTIFICATION_REQ_STR_ON; any other
        // value shows off. Setting isChecked before the listener is attached means restoring the
        // state does not save or schedule anything.
        sw_notification_setting_notification.isChecked = notification_time_flg == Const.NOTIFICATION_REQ_STR_ON

        // By the time the listener runs, the switch already holds its new state, so
        // getNotificationStr saves the new ON/OFF value before scheduling or cancelling at slot
        // 1's stored time.
        sw_notification_setting_notification.setOnCheckedChangeListener { compoundButton, ischecked ->
            SharedPreferencesUtil.setNotificationPermission(MyApplication.instance,getNotificationStr(sw_notification_setting_notification),1)
            if (ischecked) {
                // This path sets the notification directly, without the cancel-first step that
                // setNotification performs.
                NotificationUtil.setNotification(applicationContext, notification1_hour, notification1_min, getNotificationId(1))
            } else {
                NotificationUtil.cancelNotification(applicationContext, getNotificationId(1))
            }

            EventTracker.updateUserSegmentProperty()

        }

        var sw_notification_setting_notification2 = findViewById<SwitchCompat>(R.id.sw_notification_setting_notification2)
        notification_time_flg = SharedPreferencesUtil.getNotificationPermission(this, 2)
        sw_notification_setting_notification2.isChecked = notification_time_flg == Const.NOTIFICATION_REQ_STR_ON

        // Same toggle handling as slot 1, saving under key 2 and scheduling with slot 2's time and
        // ID.
        sw_notification_setting_notification2.setOnCheckedChangeListener { compoundButton, ischecked ->
            SharedPreferencesUtil.setNotificationPermission(MyApplication.instance,getNotificationStr(sw_notification_setting_notification2),2)
            if (ischecked) {
                NotificationUtil.setNotification(applicationContext, notification2_hour, notification2_min, getNotificationId(2))
            } else {
                NotificationUtil.cancelNotification(applicationContext, getNotificationId(2))
            }

            EventTracker.updateUserSegmentProperty()
        }

        var sw_notification_setting_notification3 = findViewById<SwitchCompat>(R.id.sw_notification_setting_notification3)
        notification_time_flg = SharedPreferencesUtil.getNotificationPermission(this, 3)
        sw_notification_setting_notification3.isChecked = notification_time_flg == Const.NOTIFICATION_REQ_STR_ON

        // Same toggle handling for slot 3.
        sw_notification_setting_notification3.setOnCheckedChangeListener { compoundButton, ischecked ->
            SharedPreferencesUtil.setNotificationPermission(MyApplication.instance,getNotificationStr(sw_notification_setting_notification3),3)
            if (ischecked) {
                NotificationUtil.setNotification(applicationContext, notification3_hour, notification3_min, getNotificationId(3))
            } else {
                NotificationUtil.cancelNotification(applicationContext, getNotificationId(3))
            }

            EventTracker.updateUserSegmentProperty()
        }

    }

    companion object {
        /**
         * Default times per slot: slot 1 at 21:00, slot 2 at 07:00, slot 3 at 12:30.
         */
        val NOTIFICATION_1_DEF_TIME_HOUR = 21
        val NOTIFICATION_1_DEF_TIME_MIN = 0
        val NOTIFICATION_2_DEF_TIME_HOUR = 7
        val NOTIFICATION_2_DEF_TIME_MIN = 0
        val NOTIFICATION_3_DEF_TIME_HOUR = 12
        val NOTIFICATION_3_DEF_TIME_MIN = 30

        /**
         * Builds a TimePickerFragment preset to the given time and shows it with no tag. The
         * callback receives the chosen hour and minute only when the picker reports a set time.
         */
        fun showTimePickerDialog(fm: FragmentManager,hour: Int,min: Int, callback: (Int, Int) -> Unit) {
            val dialog = TimePickerFragment()
            dialog.setDefault(hour, min)
            dialog.setTimePickerListener(TimePickerDialog.OnTimeSetListener { _, hour, min ->
                callback(hour, min)
            })
            dialog.show(fm, null)
        }

        fun createNotificationDateFormat(hour: Int, min: Int): String {
            // Zero-pads both parts; hour 7 and minute 5 give "07:05". The same string serves as
            // the visible label and as the persisted value.
            return String.format("%02d:%02d", hour, min)
        }

        /**
         * Maps slots 1 to 3 to their notification IDs; any other number falls back to slot 1's ID.
         */
        fun getNotificationId(no: Int): Int {
            return when (no) {
                1 -> BaseSetting.notificationID.DEF_NOTIFICATION.notificationID
                2 -> BaseSetting.notificationID.DEF_NOTIFICATION_2.notificationID
                3 -> BaseSetting.notificationID.DEF_NOTIFICATION_3.notificationID
                else -> BaseSetting.notificationID.DEF_NOTIFICATION.notificationID
            }
        }

        fun getNotificationStr(compat: SwitchCompat): String {
            // This string form of the switch state is what gets persisted and later compared
            // against NOTIFICATION_REQ_STR_ON at load.
            return if (compat.isChecked) Const.NOTIFICATION_REQ_STR_ON else Const.NOTIFICATION_REQ_STR_OFF
        }

        /**
         * Cancelling first keeps a rescheduled slot from also firing at its old time. A new
         * notification is created only when enabled, and the segment property is refreshed in both
         * cases.
         */
        fun setNotification(context: Context, no: Int, hour: Int, min: Int, createNotification:Boolean) {
            NotificationUtil.cancelNotification(context, getNotificationId(no))
            if(createNotification) {
                NotificationUtil.setNotification(context, hour, min, getNotificationId(no))
            }
            EventTracker.updateUserSegmentProperty()
        }

    }
}
