/*
 * Collects app analytics events and sends each one both to Firebase Analytics and to an AWS
 * Kinesis stream. setup must run first: it stores the application context, package name and
 * version, and starts a background lookup of the advertising ID, all kept in the object's fields
 * and shared by every later call. sendEvent builds one JSON payload from the event plus user,
 * device and app fields. It converts that payload to a Bundle for Firebase and hands the same JSON
 * to a Kinesis recorder, which submits from a background thread. updateUserSegmentProperty reads
 * user statistics from Realm, sends them to Kinesis and sets them as Firebase user properties.
 */
package com.dratefen.stressscan.controller.utils

import android.content.Context
import android.os.Build
import android.os.Bundle
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder
import com.amazonaws.regions.Regions
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.ResultListEntityDB
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.analytics.FirebaseAnalytics
import io.realm.RealmResults
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject
import timber.log.Timber

object EventTracker {

    /**
     * Name of the app-private directory where the Kinesis recorder keeps saved records until they
     * are submitted.
     */
    private val kinesisDirectory: String = "eventstream_kinesis"
    private val kinesisStreamName = "stressscan_event_stream"

    private val os = "android"
    /**
     * Device and OS values are read once, when the object is first used, and are reused in every
     * payload.
     */
    private val osVer = Build.VERSION.RELEASE
    private val deviceModel = Build.BRAND + " " + Build.MODEL
    private val deviceManufacturer = Build.MANUFACTURER
    /**
     * Set by setup; null until then.
     */
    private var appIdentifier: String? = null
    private var appVersion: String? = null
    /**
     * Filled by the background thread started in setup, so events built before that lookup
     * finishes carry no advertising ID.
     */
    private var idfa: String? = null

    private var kinesisRecorder: KinesisRecorder? = null

    /**
     * Null until setup runs. sendEvent checks it, while the other methods assert it with !! and
     * throw if setup was skipped.
     */
    private var context: Context? = null

    /**
     * The string value becomes evt_cat in the payload and the prefix of the Firebase event name.
     */
    enum class Category(val category: String) {
        DFP_ad("dfp_ad"),
        DFP_advice("dfp_advice"),
        View("view"),
        News("news"),
        Measure("measure"),
        Karte("karte"),
        Result("result"),
        SignUp("signup"),
        Login("login"),
        Setting("setting"),
        Calendar("calendar"),
        Launch("launch"),
        VIDEO_ad("video_ad"),
        User("user")
    }

    fun setup(applicationContext: Context) {

        appIdentifier = applicationContext.packageName
        appVersion = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName
        // AdvertisingIdClient blocks and may not be called on the main thread, so the lookup runs
        // on its own thread; a failure only leaves idfa null.
        thread {
            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext)
                idfa = info.id
            } catch (e: Exception) {
                Timber.d("Could not get Advertising ID", e)
            }
        }
        this.context = applicationContext
    }

    fun sendEvent(
            eventCategory: Category,
            eventAction: String,
            eventLabel: String,
            eventData: Map<String, Any?>?
    ) {
        // Any exception from building or sending is logged and swallowed. Because Firebase is
        // called first, a failure there also skips Kinesis.
        try {
            if (context == null) {
                Timber.w("EventTracker is not set up")
                return
            }

            // event JSON data
            val payload = createEventPayload(eventCategory, eventAction, eventLabel, eventData)

            // send to analytics
            sendToFirebase(eventCategory, eventAction, payload)
            sendToKinesis(payload)

        } catch (e: Exception) {
            Timber.e("Failed to send event", e)
        }
    }

    /**
     * Needs setup to have run. Sends a user/update_parameter Kinesis payload with all-time and
     * last-seven-days averages from Realm plus the notification settings, and sets counts,
     * averages, age and gender as Firebase user properties.
     */
    fun updateUserSegmentProperty(){
        //user_idfv, Number_of_measure, avg_stress_level, avg_heart_rate, LocalNotification1, LocalNotification2, LocalNotification3, lastweek_avg_stress_level, lastweek_avg_heart_rate
        //LocalNotification -> number of minutes from midnight, JSONObject.NULL if the notification is off

        val kinesisPayload = createEventPayload(EventTracker.Category.User, "update_parameter", "", null)

        //firebase
        val userGender = when(SharedPreferencesUtil.getGender(this.context!!)){
            "MALE" -> "M"
            else -> "F"
        }
        val userAge = MeasureUtil.getUserAge(SharedPreferencesUtil.getBirth(this.context!!))

        //realm instance get
        val mRealmWrapper = RealmWrapper(this.context!!)
        val mRealm = mRealmWrapper.realm
        val resultsRealmResults: RealmResults<ResultListEntityDB> = mRealm.where(ResultListEntityDB::class.java).findAll()

        // These values reach Firebase as strings through toString, e.g. an average of 42.5 becomes
        // "42.5".
        val userData = mapOf(
                "stress_level" to resultsRealmResults.average("stressLevel"),
                "average_heart_rate" to resultsRealmResults.average("averageHeartRate"),
                "number_of_measure" to resultsRealmResults.size,
                "age" to userAge,
                "gender" to userGender
        )

        //lastweek analysis: from 00:00 seven days ago to 23:59 today
        val today = Calendar.getInstance()

        val lastweekStart = Calendar.getInstance()
        lastweekStart.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0)

        val todayEnd = Calendar.getInstance()
        todayEnd.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 23, 59)

        // Subtracting after set lets Calendar roll back across months: on the 3rd of a month, the
        // start falls on a day of the previous month at 00:00.
        lastweekStart.add(Calendar.DAY_OF_MONTH, -7)

        // created must fall at or after lastweekStart and strictly before todayEnd.
        val resultsInLastweek: RealmResults<ResultListEntityDB>? = mRealm.where(ResultListEntityDB::class.java)
                .greaterThanOrEqualTo("created", lastweekStart.time)
                .lessThan("created", todayEnd.time)
                .findAll()

        kinesisPayload.put("u_idfv", "00000000-0000-0000-0000-000000000000")
        kinesisPayload.put("u_number_of_measure", resultsRealmResults.size)
        kinesisPayload.put("u_avgStressLevel", resultsRealmResults.average("stressLevel"))
        kinesisPayload.put("u_avgHeartRate", resultsRealmResults.average("averageHeartRate"))
        if(resultsInLastweek != null) {
            kinesisPayload.put("u_lastweekAvgStressLevel", resultsInLastweek.average("stressLevel"))
            kinesisPayload.put("u_lastweekAvgHeartRate", resultsInLastweek.average("averageHeartRate"))
        }
        else {
            kinesisPayload.put("u_lastweekAvgStressLevel", JSONObject.NULL)
            kinesisPayload.put("u_lastweekAvgHeartRate", JSONObject.NULL)
        }
        // Counts how many of the three notification slots are switched on; the count is sent as
        // u_nLocalNotification.
        var n_local_notification = 0
        if(SharedPreferencesUtil.getNotificationPermission(this.context!!, 1) == Const.NOTIFICATION_REQ_STR_ON) {
            n_local_notification += 1
            val notification_str = SharedPreferencesUtil.getNotificationTime(this.context!!, 1)
            // The stored time is parsed as HH:mm and turned into minutes after midnight, e.g.
            // "07:30" gives 7*60+30 = 450; slots 2 and 3 below repeat the same steps.
            val date = SimpleDateFormat("HH:mm").parse(notification_str)
            val hour = SimpleDateFormat("HH").format(date).toInt()
            val min = SimpleDateFormat("mm").format(date).toInt()
            kinesisPayload.put("u_LocalNotification1", hour * 60 + min)
        }
        else{
            kinesisPayload.put("u_LocalNotification1", JSONObject.NULL)
        }
        if(SharedPreferencesUtil.getNotificationPermission(this.context!!, 2) == Const.NOTIFICATION_REQ_STR_ON) {
            n_local_notification += 1
            val notification_str = SharedPreferencesUtil.getNotificationTime(this.context!!, 2)
            val date = SimpleDateFormat("HH:mm").parse(notification_str)
            val hour = SimpleDateFormat("HH").format(date).toInt()
            val min = SimpleDateFormat("mm").format(date).toInt()
            kinesisPayload.put("u_LocalNotification2", hour * 60 + min)
        }
        else{
            kinesisPayload.put("u_LocalNotification2", JSONObject.NULL)
        }
        if(SharedPreferencesUtil.getNotificationPermission(this.context!!, 3)  == Const.NOTIFICATION_REQ_STR_ON) {
            n_local_notification += 1
            val notification_str = SharedPreferencesUtil.getNotificationTime(this.context!!, 3)
            val date = SimpleDateFormat("HH:mm").parse(notification_str)
            val hour = SimpleDateFormat("HH").format(date).toInt()
            val min = SimpleDateFormat("mm").format(date).toInt()
            kinesisPayload.put("u_LocalNotification3", hour * 60 + min)
        }
        else{
            kinesisPayload.put("u_LocalNotification3", JSONObject.NULL)
        }
        kinesisPayload.put("u_nLocalNotification", n_local_notification)
        //send to kinesis
        EventTracker.sendToKinesis(kinesisPayload)
        Timber.d("Update user parameter " + kinesisPayload)

        //send to firebase
        userData.forEach { (key, value) ->
            FirebaseAnalytics.getInstance(this.context!!).setUserProperty(key, value.toString())
        }

    }

    /**
     * A new provider is built on each call, for the same region the recorder uses.
     */
    private fun getAwsCredentialsProvider(): CognitoCachingCredentialsProvider {
        return CognitoCachingCredentialsProvider(
            this.context,
            "COGNITO_IDENTITY_POOL_ID",
            Regions.AP_NORTHEAST_1
        )
    }

    /**
     * Builds the shared event JSON: a random id, a timestamp in seconds, the event fields, user
     * fields from SharedPreferences, and the cached device and app fields. Each eventData entry is
     * added with an evt_ prefix, e.g. key "score" becomes "evt_score", so a key such as "cat"
     * would replace evt_cat.
     */
    private fun createEventPayload(
        eventCategory: Category,
        eventAction: String,
        eventLabel: String,
        eventData: Map<String, Any?>?
    ): JSONObject {

        val userId = SharedPreferencesUtil.getMeId(this.context!!)

        // Any stored gender other than "MALE" is reported as "F".
        val userGender = when(SharedPreferencesUtil.getGender(this.context!!)){
            "MALE" -> "M"
            else -> "F"
        }

        val userBirth = SharedPreferencesUtil.getBirth(this.context!!)
        // Age is computed only from a non-empty birth value; otherwise 0 is sent.
        var userAge = 0
        if(userBirth != "") {
            userAge  = MeasureUtil.getUserAge(userBirth)
        }

        val json = JSONObject()
        json.put("id", UUID.randomUUID())
        // Integer division turns milliseconds into whole seconds, e.g. 1234567 becomes 1234.
        json.put("timestamp", System.currentTimeMillis()/1000)
        json.put("evt_cat", eventCategory.category)
        json.put("evt_action", eventAction)
        json.put("evt_label", eventLabel)
        json.put("u_id", userId)
        json.put("u_gender", userGender)
        json.put("u_age", userAge)
        json.put("d_model", deviceModel)
        json.put("d_manufacturer", deviceManufacturer)
        json.put("os", os)
        json.put("osVer", osVer)
        // While idfa is still null, JSONObject.put removes the key, so the payload has no idfa
        // field.
        json.put("idfa", idfa)
        json.put("a_id", appIdentifier)
        json.put("a_ver", appVersion)
        if (eventData != null) {
            eventData.forEach { (key, value) -> json.put("evt_" + key,value) }
        }
        return json
    }

    /**
     * Copies JSON values into a Bundle for Firebase and recurses into nested objects. Values of
     * types not listed, such as arrays, are not copied.
     */
    private fun toBundle(json: JSONObject): Bundle {
        val bundle = Bundle()
        for (key in json.keys()) {
            if (json.isNull(key)) bundle.putString(key,null)
            val value = json.opt(key)
            when (value) {
                is JSONObject -> bundle.putBundle(key, toBundle(value))
                is Boolean -> bundle.putBoolean(key, value)
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
            }
        }
        return bundle
    }

    /**
     * Each call creates a recorder on the same private directory and saves the record there before
     * submitting, so the local write happens on the calling thread.
     */
    private fun sendToKinesis(payload: JSONObject) {
        // record to AWS kinesis
        val dir = this.context!!.getDir(kinesisDirectory, Context.MODE_PRIVATE)
        val regions = Regions.AP_NORTHEAST_1
        val awsCredentialProvider = getAwsCredentialsProvider()
        val client = KinesisRecorder(dir, regions, awsCredentialProvider)
        client.saveRecord(payload.toString(), kinesisStreamName)

        // submitAllRecords does network work, so it runs on a background thread. It sends every
        // record saved in the directory, not only this one, and its errors are only logged.
        thread {
            try {
                client.submitAllRecords()
            } catch (e: Exception) {
                Timber.w(e.message)
            }
        }

    }

    private fun sendToFirebase(eventCategory: Category, eventAction: String, payload: JSONObject) {
        val bundle = toBundle(payload)

        // The event name joins category and action, e.g. Measure with "start" gives
        // "measure_start".
        FirebaseAnalytics.getInstance(this.context!!).logEvent(eventCategory.category + "_" + eventAction, bundle)
    }
}
