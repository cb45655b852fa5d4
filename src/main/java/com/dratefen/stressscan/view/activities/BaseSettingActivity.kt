/*
 * Collects a birth date, a gender and three notification times on one screen, sends the birth date
 * and gender to the server as a PATCH, and writes everything to shared preferences only after the
 * server accepts it. onCreate wires the views and replays any saved birth date and gender. The
 * date picker and the gender taps each set a state field and then call checkActionState, which
 * enables the action button only once both values exist. The button runs updateUserData: it checks
 * the network, shows a progress dialog, calls the API on a new thread and handles the result on
 * the main thread. onNext saves the values, schedules the notifications, sets RESULT_OK and
 * finishes.
 */
package com.dratefen.stressscan.view.activities

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dratefen.stressscan.MyApplication
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.ComProgressDialog
import com.dratefen.stressscan.controller.utils.Const
import com.dratefen.stressscan.controller.utils.Const.GENDER_KBN
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.controller.utils.NetworkErrorDialog
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.api.StressScanApi
import com.dratefen.stressscan.model.api.StressScanModel
import com.dratefen.stressscan.model.entity.MeEntity
import com.dratefen.stressscan.model.enumerate.BaseSetting
import com.dratefen.stressscan.view.fragments.profile.DatePickerFragment
import com.google.firebase.iid.FirebaseInstanceId
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class BaseSettingActivity : BaseActivity() {

    /**
     * View references are assigned in onCreate and stay null until then; later code dereferences
     * them with !!, so onCreate must run before any handler uses them.
     */
    var birth_text : TextView? = null
    var gender_male_text : TextView? = null
    var gender_female_text : TextView? = null
    var action : Button? = null

    /**
     * Only onClickGender changes this, and only to MALE or FEMALE; with dialog_date it decides
     * whether the action button is enabled.
     */
    var gender_kbn : GENDER_KBN = GENDER_KBN.NOT_SELECTED
    /**
     * The chosen birth date, where null means none has been chosen; updateUserData formats it, so
     * the button gate is what keeps null from reaching that call.
     */
    var dialog_date: Date? = null

    /**
     * The three slots start at NotificationSettingActivity's defaults rather than saved values.
     * The time-picker callbacks overwrite them, and onNext reads them when scheduling.
     */
    var notification1_hour = NotificationSettingActivity.NOTIFICATION_1_DEF_TIME_HOUR
    var notification1_min = NotificationSettingActivity.NOTIFICATION_1_DEF_TIME_MIN
    var notification2_hour = NotificationSettingActivity.NOTIFICATION_2_DEF_TIME_HOUR
    var notification2_min = NotificationSettingActivity.NOTIFICATION_2_DEF_TIME_MIN
    var notification3_hour = NotificationSettingActivity.NOTIFICATION_3_DEF_TIME_HOUR
    var notification3_min = NotificationSettingActivity.NOTIFICATION_3_DEF_TIME_MIN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_setting)

        // ActionBar
        var toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar.title = resources.getString(R.string.base_setting_bar_title)
        toolbar.setNavigationIcon(R.drawable.ic_back_green)
        setSupportActionBar(toolbar)
        // The !! holds because setSupportActionBar has just installed the toolbar as the action
        // bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // 決定ボタン
        action = findViewById(R.id.bt_base_setting_action) as Button
        // Button state is only set by checkActionState, which runs from the date listener and
        // onClickGender; without a saved gender the button keeps its layout state until the user
        // acts.
        action!!.setOnClickListener{ onClickAction() }

        // 誕生日
        birth_text = findViewById(R.id.tv_base_setting_birth) as TextView
        // A saved birth string is both shown and parsed into dialog_date, so the picker opens on
        // it and the gate counts it as chosen.
        var def_birth = SharedPreferencesUtil.getBirth(this)
        if (!def_birth.isNullOrEmpty()) {
            birth_text?.setText(ProfileActivity.toTextBirthDateStr(def_birth))
            dialog_date = ProfileActivity.toBirthDateFromStr(def_birth)
        }

        // 通知
        (findViewById(R.id.tv_base_setting_notification_title) as TextView)
                .setText(resources.getString(R.string.setting_notification_count, 1))
        (findViewById(R.id.tv_base_setting_notification_time_title) as TextView)
                .setText(resources.getString(R.string.setting_notification_time, 1))
        (findViewById(R.id.tv_base_setting_notification_title2) as TextView)
                .setText(resources.getString(R.string.setting_notification_count, 2))
        (findViewById(R.id.tv_base_setting_notification_time_title2) as TextView)
                .setText(resources.getString(R.string.setting_notification_time, 2))
        (findViewById(R.id.tv_base_setting_notification_title3) as TextView)
                .setText(resources.getString(R.string.setting_notification_count, 3))
        (findViewById(R.id.tv_base_setting_notification_time_title3) as TextView)
                .setText(resources.getString(R.string.setting_notification_time, 3))

        var timeText1 = findViewById(R.id.tv_base_setting_notification_time_text) as TextView
        // Each slot's text starts from the held hour and minute; the picker callback then updates
        // the text and the fields together so they stay in step.
        timeText1.text = NotificationSettingActivity.createNotificationDateFormat(notification1_hour, notification1_min)
        timeText1.setOnClickListener{
            // The picker opens at the currently held time, so reopening it shows the last choice
            // rather than the default.
            NotificationSettingActivity.showTimePickerDialog(supportFragmentManager, notification1_hour, notification1_min) {
                hour, min ->
                timeText1.text = NotificationSettingActivity.createNotificationDateFormat(hour, min)
                notification1_hour = hour
                notification1_min = min
            }
        }
        var timeText2 = findViewById(R.id.tv_base_setting_notification_time_text2) as TextView
        timeText2.text = NotificationSettingActivity.createNotificationDateFormat(notification2_hour, notification2_min)
        timeText2.setOnClickListener{
            NotificationSettingActivity.showTimePickerDialog(supportFragmentManager, notification2_hour, notification2_min) {
                hour, min ->
                timeText2.text = NotificationSettingActivity.createNotificationDateFormat(hour, min)
                notification2_hour = hour
                notification2_min = min
            }
        }
        var timeText3 = findViewById(R.id.tv_base_setting_notification_time_text3) as TextView
        timeText3.text = NotificationSettingActivity.createNotificationDateFormat(notification3_hour, notification3_min)
        timeText3.setOnClickListener{
            NotificationSettingActivity.showTimePickerDialog(supportFragmentManager, notification3_hour, notification3_min) {
                hour, min ->
                timeText3.text = NotificationSettingActivity.createNotificationDateFormat(hour, min)
                notification3_hour = hour
                notification3_min = min
            }
        }

        // 性別
        var l_gender : View.OnClickListener = View.OnClickListener {
            // Both gender views share this listener; the cast works because only TextViews are
            // registered with it.
            onClickGender(it as TextView)
        }
        gender_male_text = findViewById(R.id.tv_base_setting_gender_male) as TextView
        gender_male_text!!.setOnClickListener(l_gender)
        gender_female_text = findViewById(R.id.tv_base_setting_gender_female) as TextView
        gender_female_text!!.setOnClickListener(l_gender)

        // A saved value equal to an enum name is replayed through onClickGender, so colours,
        // gender_kbn and the button state all match it. Any other value leaves NOT_SELECTED. With
        // a saved birth date as well, the button starts enabled.
        var def_gender = SharedPreferencesUtil.getGender(this)
        if (!def_gender.isNullOrEmpty()) {
            if (def_gender == GENDER_KBN.MALE.toString()) {
                onClickGender(gender_male_text!!)
            } else if (def_gender == GENDER_KBN.FEMALE.toString()) {
                onClickGender(gender_female_text!!)
            }
        }
    }

    /**
     * Shows a plain message with an OK button whose listener is null, so tapping it just closes
     * the dialog.
     */
    fun showErrMessage(context: Context, msg :String) {
        AlertDialog.Builder(context).setMessage(msg)
                .setPositiveButton(getString(android.R.string.ok), null).show()
    }

    // 誕生日ダイアログ
    @Throws(ParseException::class)
    fun showDatePickerDialog(v: View) {
        val dialog = DatePickerFragment()
        dialog.setDatePickerListener(DatePickerDialog.OnDateSetListener {
            view, year, month, day ->       // リスナをセット
            dialog_date = ProfileActivity.createBirthDate(year, month, day)
            birth_text!!.setText(ProfileActivity.toTextBirthDateFromDate(dialog_date))
            checkActionState()
        })
        // Capping at the current date keeps a future birth date from being picked. The start date
        // is the current choice, or ProfileActivity's default when nothing has been chosen yet.
        dialog.setMaxDate(Date())
        if (dialog_date == null) {
            dialog.setDate(ProfileActivity.getDefaultBirthDate())
        } else {
            dialog.setDate(dialog_date!!)
        }
        dialog.show(supportFragmentManager, null)
    }

    // 性別
    fun onClickGender(v: TextView) {
        var high_color : Int
        var normal_color : Int
        // Context.getColor(int) exists from API 23; older devices fall back to the deprecated
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= 23) {      // M以上
            high_color = getColor(R.color.brand_color_dark)
            normal_color = getColor(R.color.sub_text_color)
        } else {
            high_color = resources.getColor(R.color.brand_color_dark)
            normal_color = resources.getColor(R.color.sub_text_color)
        }
        v.setTextColor(high_color)

        // Any view other than the male one is treated as female, so only the two gender views
        // should reach this method.
        if (v == gender_male_text) {
            gender_female_text!!.setTextColor(normal_color)
            gender_kbn = GENDER_KBN.MALE
        } else {
            gender_male_text!!.setTextColor(normal_color)
            gender_kbn = GENDER_KBN.FEMALE
        }
        checkActionState()
    }

    fun checkActionState() {
        // For example, gender MALE with dialog_date null gives a disabled button showing the
        // disable text; once a date is picked, the same check enables it.
        if (gender_kbn != GENDER_KBN.NOT_SELECTED   && dialog_date != null) {
            action!!.isEnabled = true
            action!!.setText(resources.getString(R.string.base_setting_action))
        } else {
            action!!.isEnabled = false
            action!!.setText(resources.getString(R.string.base_setting_action_disable))
        }
    }

    fun onClickAction() {
        Timber.i("Action!!")
        updateUserData()
    }

    fun updateUserData() {
        // Without a network the error dialog is shown and nothing is sent, and no progress dialog
        // is left open.
        if (!NetworkErrorDialog.checkNetwork(this)) {
            NetworkErrorDialog.showErrorDialog(this, null)
            return
        }

        // Formats as year-month-day, for example 1990-04-05; it relies on dialog_date being
        // non-null, which the button gate ensures.
        val birthDate = SimpleDateFormat("yyyy-MM-dd").format(dialog_date)
        val gender = getGenderStr()
        val user_id = SharedPreferencesUtil.getMeId(this)
        // Sends only the language part of the configuration locale, for example "ja".
        val language_code = resources.configuration.locale.language
        val firebase_instance_id = FirebaseInstanceId.getInstance().id

        Timber.i(birthDate)
        Timber.i(gender)
        Timber.i(user_id)
        // These keys form the PATCH body; gender uses the request strings from getGenderStr, not
        // the enum name.
        val patch_data = hashMapOf(
                "birth_date" to birthDate,
                "gender" to gender,
                "id" to user_id,
                "language_code" to language_code,
                "firebase_instance_id" to firebase_instance_id
        )

        // The dialog is dismissed in onError or onNext; onCompleted does not dismiss it.
        ComProgressDialog.showDialog(this)

        var api = StressScanModel.getRestAdapter().create(StressScanApi::class.java)
        // The subscription is kept in subscriptions, inherited from BaseActivity, rather than
        // discarded.
        subscriptions.add(api.patchMe(patch_data)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<MeEntity> {
                    // In RxJava 1, onCompleted follows onNext and is never called after onError,
                    // so the event is sent only on success.
                    override fun onCompleted() {
                        EventTracker.sendEvent(EventTracker.Category.Setting, "update", "", null)
                        Timber.i("success!")
                    }

                    // On failure the dialog closes and a message appears, but the activity stays
                    // open so the user can tap the button again.
                    override fun onError(e: Throwable?) {
                        Timber.e("BaseSettingActivity updateUserData error = " + e?.message, e)
                        ComProgressDialog.dismissDialog()
                        var msg = getString(R.string.login_msg_failed_to_login)
                        showErrMessage(this@BaseSettingActivity, msg)
                    }

                    // Preferences are written only here, so a failed request leaves the saved
                    // birth date, gender and notification settings unchanged.
                    override fun onNext(response: MeEntity?) {

                        // The birth date is stored in ProfileActivity.prefBirthDateFormat, a
                        // format separate from the one sent to the server.
                        SharedPreferencesUtil.setBirth(MyApplication.instance, SimpleDateFormat(ProfileActivity.prefBirthDateFormat).format(dialog_date))
                        // Gender is stored as the enum name, which is the form onCreate compares
                        // against when restoring it.
                        SharedPreferencesUtil.setGender(MyApplication.instance, gender_kbn.toString())


                        // 通知時間保存
                        Timber.i("notification time:${(findViewById(R.id.tv_base_setting_notification_time_text) as TextView).text}")
                        // 通知ON/OFF保存
                        Timber.i("notification flg:${NotificationSettingActivity.getNotificationStr(
                                findViewById(R.id.sw_base_setting_notification) as SwitchCompat)}")
                        // Each slot passes its displayed time text, its held hour and minute, and
                        // its switch state as the string returned by getNotificationStr.
                        setNotification(findViewById(R.id.tv_base_setting_notification_time_text) as TextView,1,notification1_hour,notification1_min,
                                NotificationSettingActivity.getNotificationStr(findViewById(R.id.sw_base_setting_notification) as SwitchCompat))
                        setNotification(findViewById(R.id.tv_base_setting_notification_time_text2) as TextView,2,notification2_hour,notification2_min,
                                NotificationSettingActivity.getNotificationStr(findViewById(R.id.sw_base_setting_notification2) as SwitchCompat))
                        setNotification(findViewById(R.id.tv_base_setting_notification_time_text3) as TextView,3,notification3_hour,notification3_min,
                                NotificationSettingActivity.getNotificationStr(findViewById(R.id.sw_base_setting_notification3) as SwitchCompat))

                        ComProgressDialog.dismissDialog()

                        EventTracker.updateUserSegmentProperty()

                        // RESULT_OK tells the launching screen that the settings were accepted and
                        // saved.
                        setResult(RESULT_OK, null)
                        finish()
                    }
                }))
    }

    /**
     * Anything other than MALE maps to the female string; the button gate keeps NOT_SELECTED from
     * arriving here.
     */
    fun getGenderStr(): String {
        if (gender_kbn == GENDER_KBN.MALE) {
            return Const.GENDER_REQ_STR_MALE
        } else {
            return Const.GENDER_REQ_STR_FEMALE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                ////////////////////////////////////////////////////////////
                // 遷移元判定への対応
                ////////////////////////////////////////////////////////////
                if (intent.getBooleanExtra(BaseSetting.IntentExtraName.FROM_STARTACTIVITY_FLG.intentName,false)) {
                    // Sets RESULT_CANCELED explicitly only when the launching intent carries the
                    // start-activity flag; otherwise no result is set here.
                    setResult(RESULT_CANCELED)
                }
                ////////////////////////////////////////////////////////////
                finish()
            }
        }

        // Runs after finish() for every item, so the superclass still sees the selection.
        return super.onOptionsItemSelected(item)
    }

    override fun onRestart() {
        super.onRestart()
        // Returning to this screen after it was stopped sends the user to SplashActivity and
        // closes this screen instead of resuming it in place.
        startActivity(Intent(applicationContext, SplashActivity::class.java))
        finish()
    }


    /**
     * Saves the slot's time text and on/off string under its number, then schedules through
     * NotificationSettingActivity. It is enabled only when the string equals
     * Const.NOTIFICATION_REQ_STR_ON.
     */
    private fun setNotification(timeTextView:TextView, no: Int, hour: Int, min: Int, checked: String) {

        SharedPreferencesUtil.setNotificationTime(MyApplication.instance, timeTextView.text.toString(), no)
        SharedPreferencesUtil.setNotificationPermission(MyApplication.instance, checked, no)
        NotificationSettingActivity.setNotification(MyApplication.instance,no,hour, min ,checked == Const.NOTIFICATION_REQ_STR_ON)
    }
}
