/*
 * Shows and edits the user's birth date and gender, saves both through SharedPreferencesUtil and
 * sends them to the server. onCreate reads the stored birth string (pattern yyyy-M-d) and the
 * stored gender name, then fills dialog_date, the birth label and the gender colors. The date
 * picker and the gender taps update those fields and save them right away. Every onPause calls
 * updateUserData, which sends a patch through StressScanApi built from dialog_date and gender_kbn.
 * The companion object converts dates between the display pattern yyyy/MM/dd and the stored
 * pattern.
 */
package com.dratefen.stressscan.view.activities

import android.app.DatePickerDialog
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.DatePicker
import android.widget.TextView

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.Const
import com.dratefen.stressscan.controller.utils.Const.GENDER_KBN
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.api.StressScanApi
import com.dratefen.stressscan.model.api.StressScanModel
import com.dratefen.stressscan.model.entity.MeEntity
import com.dratefen.stressscan.view.fragments.profile.DatePickerFragment
import com.google.firebase.iid.FirebaseInstanceId

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class ProfileActivity : BaseActivity() {

    /**
     * The birth date chosen so far. onCreate always sets it before the picker or updateUserData
     * reads it, so the !! in showDatePickerDialog depends on onCreate having run first.
     */
    var dialog_date: Date? = null
    var birth_text: TextView? = null
    var gender_male_text: TextView? = null
    var gender_female_text: TextView? = null
    /**
     * Starts as NOT_SELECTED and only changes in setGenderStyle. getGenderStr sends every value
     * other than MALE as the female request string, NOT_SELECTED included.
     */
    var gender_kbn = GENDER_KBN.NOT_SELECTED

    companion object {
        val birthDateFormat = "yyyy/MM/dd"
        val prefBirthDateFormat = "yyyy-M-d"

        /**
         * The picker's month is zero-based, hence month + 1. For example, year 2001, month 0, day
         * 5 becomes "2001-1-5", which parses under yyyy-M-d to 5 January 2001.
         */
        fun createBirthDate(year: Int, month: Int, day: Int): Date {
            val format: DateFormat = SimpleDateFormat(prefBirthDateFormat)
            val s: String = String.format("%4d-%d-%d", year, month + 1, day)
            return format.parse(s)
        }

        fun toTextBirthDateFromDate(dialogDate: Date?): String {
            return SimpleDateFormat(birthDateFormat).format(dialogDate)
        }

        @Throws(ParseException::class)
        fun getDefaultBirthDate(): Date {
            // This fallback is parsed with the display pattern, not the stored one.
            return SimpleDateFormat(birthDateFormat).parse("1990/01/01")
        }

        fun toBirthDateFromStr(dateStr: String): Date {
            return SimpleDateFormat(prefBirthDateFormat).parse(dateStr)
        }

        /**
         * Turns a stored string such as "1990-1-1" into the display form "1990/01/01".
         */
        fun toTextBirthDateStr(dateStr: String): String {
            return toTextBirthDateFromDate(toBirthDateFromStr(dateStr))
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back_green)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = resources.getString(R.string.profile_bar_title)

        //birth
        birth_text = findViewById(R.id.tv_profile_birth)

        //get birth data from local storage
        val init_date = SharedPreferencesUtil.getBirth(this)
        // With nothing stored, dialog_date still gets the default so the picker and updateUserData
        // always have a date, but the birth text is left unset.
        if (init_date.isNotEmpty()) {
            dialog_date = SimpleDateFormat(prefBirthDateFormat).parse(init_date)
            birth_text!!.text = toTextBirthDateFromDate(dialog_date)
        } else {
            dialog_date = getDefaultBirthDate()
        }

        Timber.i("init birth:$init_date")

        // gender
        val l_gender = View.OnClickListener { v ->
            onClickGender(v as TextView)
        }
        gender_male_text = findViewById<TextView>(R.id.tv_profile_gender_male)
        gender_male_text!!.setOnClickListener(l_gender)
        gender_female_text = findViewById<TextView>(R.id.tv_profile_gender_female)
        gender_female_text!!.setOnClickListener(l_gender)
        //get gender from local storage
        val init_gender = SharedPreferencesUtil.getGender(this)

        Timber.i("init gender:$init_gender")

        if (init_gender.isNotEmpty()) {
            // The stored text is the gender_kbn name that onClickGender saves, and valueOf reads
            // it back by that name.
            val g_kbn: GENDER_KBN = GENDER_KBN.valueOf(init_gender)
            setGenderStyle(g_kbn == GENDER_KBN.MALE)
        }

    }

    override fun onPause() {
        super.onPause()
        // The profile is sent on every pause, whether or not anything changed.
        updateUserData()
    }

    /**
     * The picker opens on the current dialog_date and cannot go past today. A chosen date updates
     * the field, the label and the stored string at once, and reaches the server on the next
     * onPause.
     */
    fun showDatePickerDialog(v: View) {
        val dialog: DatePickerFragment = DatePickerFragment()
        dialog.setDatePickerListener(object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(datePicker: DatePicker?, year: Int, month: Int, day: Int) {
                dialog_date = createBirthDate(year, month, day)
                birth_text!!.text = toTextBirthDateFromDate(dialog_date)
                //save
                SharedPreferencesUtil.setBirth(this@ProfileActivity,
                        SimpleDateFormat(prefBirthDateFormat).format(dialog_date))
            }
        })
        dialog.setDate(dialog_date!!)
        dialog.setMaxDate(Date())
        dialog.show(supportFragmentManager, null)
    }

    fun onClickGender(v: TextView) {
        if (gender_kbn == GENDER_KBN.MALE && v == gender_male_text &&
                gender_kbn == GENDER_KBN.FEMALE && v == gender_female_text) {
        } else {
            // The tapped view decides the choice: the male text selects MALE and any other view
            // selects FEMALE. The result is saved straight away.
            setGenderStyle(v == gender_male_text)
            SharedPreferencesUtil.setGender(this@ProfileActivity, gender_kbn.toString())

            Timber.i("save gender:$gender_kbn")

        }
    }

    fun setGenderStyle(isMale: Boolean) {
        // configure color
        val highlight_color: Int
        val normal_color: Int
        // Context.getColor needs API 23, so older versions use the Resources call instead.
        if (Build.VERSION.SDK_INT >= 23) {
            highlight_color = getColor(R.color.brand_color_dark)
            normal_color = getColor(R.color.sub_text_color)
        } else {
            highlight_color = resources.getColor(R.color.brand_color_dark)
            normal_color = resources.getColor(R.color.sub_text_color)
        }
        // style
        if (isMale) {
            gender_male_text!!.setTextColor(highlight_color)
            gender_female_text!!.setTextColor(normal_color)
            // Setting gender_kbn here keeps the highlighted text and the saved value in step,
            // because onClickGender saves gender_kbn right after this call.
            gender_kbn = GENDER_KBN.MALE
        } else {
            gender_male_text!!.setTextColor(normal_color)
            gender_female_text!!.setTextColor(highlight_color)
            gender_kbn = GENDER_KBN.FEMALE
        }
    }

    fun updateUserData() {
        // The server gets a zero-padded yyyy-MM-dd string, unlike the stored yyyy-M-d. For
        // example, 5 January 2001 is sent as 2001-01-05.
        val birth_date = SimpleDateFormat("yyyy-MM-dd").format(dialog_date);
        val gender = getGenderStr()
        val user_id = SharedPreferencesUtil.getMeId(this)
        val language_code = resources.configuration.locale.language
        val firebase_instance_id = FirebaseInstanceId.getInstance().getId()

        Timber.i(birth_date)
        Timber.i(gender)
        Timber.i(user_id)

        // All five values go as strings in a single patch map.
        val patch_data = hashMapOf<String, String>("birth_date" to birth_date,
                "gender" to gender,
                "id" to user_id,
                "language_code" to language_code,
                "firebase_instance_id" to firebase_instance_id)

        // The request runs on a new thread and reports back on the main thread. The returned
        // MeEntity is ignored and a failure is only logged, so local data and the server can
        // differ until the next pause.
        StressScanModel.getRestAdapter().create(StressScanApi::class.java)
                .patchMe(patch_data)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<MeEntity> {
                    override fun onNext(response: MeEntity?) {}
                    override fun onCompleted() {
                        Timber.i("success!")
                    }

                    override fun onError(e: Throwable?) {
                        Timber.e("ProfileActivity updateUserData error = ${e?.message}", e)
                    }
                })
    }

    fun getGenderStr(): String {
        return when (gender_kbn) {
            GENDER_KBN.MALE -> Const.GENDER_REQ_STR_MALE
            else -> Const.GENDER_REQ_STR_FEMALE
        }
    }
}
