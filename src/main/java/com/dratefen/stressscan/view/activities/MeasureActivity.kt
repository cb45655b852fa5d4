/*
 * Runs one camera-based stress measurement screen. It opens the PPG library on the camera preview
 * once the surface exists, then reacts to the library's calibration, finger, failure and success
 * callbacks. At the end it sends the recorded heart-rate data for a stress level and posts the
 * result to the server. While the measurement runs, two chained server calls (survey items, then
 * tips) feed a question pager whose answers join the result, and a native video ad may be fetched
 * and shown inside the PPG view once the library's progress passes a threshold. startedAt marks a
 * running measurement and mMeasureEndFlg a finished one; onStop uses them to reset an unfinished
 * run so the next onResume starts over.
 */
package com.dratefen.stressscan.view.activities

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.dratefen.ppglib.InternalParameters
import com.dratefen.ppglib.MeasureInformation
import com.dratefen.ppglib.PPGLib
import com.dratefen.ppglib.PPGLibDelegate
import com.dratefen.ppglib.PPGLibGender
import com.dratefen.ppglib.PPGLibTestType
import com.dratefen.ppglib.PPGView
import com.dratefen.ppglib.PPGViewDelegate
import com.dratefen.ppglib.exception.PPGLibEvent
import com.dratefen.ppglib.exception.PPGLibEventType
import com.dratefen.ppglib.exception.PPGLibFailedReason
import com.dratefen.ppglib.exception.PPGLibOpenStatus
import com.dratefen.ppglib.exception.PPGLibOpenStatusType
import com.dratefen.stressscan.BuildConfig
import com.dratefen.stressscan.BuildSetting
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.helper.listener.VideoAdPlayerViewListener
import com.dratefen.stressscan.controller.helper.listener.errorDialogCloseListener
import com.dratefen.stressscan.controller.utils.AdUtil
import com.dratefen.stressscan.controller.utils.ComProgressDialog
import com.dratefen.stressscan.controller.utils.Const
import com.dratefen.stressscan.controller.utils.DateFormatUtil
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.controller.utils.LocaleUtil
import com.dratefen.stressscan.controller.utils.MeasureUtil
import com.dratefen.stressscan.controller.utils.PackageUtil
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.api.StressScanApi
import com.dratefen.stressscan.model.api.StressScanModel
import com.dratefen.stressscan.model.db.CommonTagsEntityDB
import com.dratefen.stressscan.model.db.MeasureInfoEntityDB
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.ResultListEntityDB
import com.dratefen.stressscan.model.db.ResultListTagsEntityDB
import com.dratefen.stressscan.model.entity.RandomMameEntity
import com.dratefen.stressscan.model.entity.RegisterStressEntity
import com.dratefen.stressscan.model.entity.ResultListEntity
import com.dratefen.stressscan.model.entity.SurveyAnswerEntity
import com.dratefen.stressscan.model.entity.survey.SurveyItemsEntity
import com.dratefen.stressscan.model.enumerate.BaseSetting
import com.dratefen.stressscan.view.adapters.MeasureQuestionsPagerAdapter
import com.dratefen.stressscan.view.fragments.measure.QuestionsEndFragment
import com.dratefen.stressscan.view.widgets.NonSwipeViewPager
import com.dratefen.stressscan.view.widgets.VideoAdPlayerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import com.google.gson.GsonBuilder

import io.realm.RealmResults

import java.util.ArrayList
import java.util.HashMap

import retrofit.mime.TypedByteArray
import retrofit.mime.TypedInput

import rx.Observable
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * The activity is its own delegate for the PPG view, the library, the question pager, page
 * changes, the error dialog and the ad player, so all of those callbacks land in the methods below
 * and share its fields.
 */
class MeasureActivity : BaseActivity(), PPGViewDelegate, PPGLibDelegate,
        MeasureQuestionsPagerAdapter.MeasureQuestionsPagerDelegate, ViewPager.OnPageChangeListener,
        errorDialogCloseListener, VideoAdPlayerViewListener{

    /**
     * Set once the polling runnable has shown the ad player, so the player is shown at most once
     * per activity.
     */
    private var isAdplayerShown = false  //動画再生が始まるフラグ
    /**
     * Polling runnable built by displayNativeAd; kept here so stopAdVideo can cancel it.
     */
    private var updateCheck: Runnable? = null
    private var handler: Handler = Handler()
    /**
     * Set by PPGLibTestConducted and cleared by initializeForMeasure; while it is true, onStop
     * keeps the finished measurement instead of restarting it, and banner taps are tracked.
     */
    private var mMeasureEndFlg = false //計測が終わったらtrue

    companion object {
        /**
         * Copies an API result into Realm objects: each common tag and tag is wrapped in its DB
         * type, measure info is copied field by field only when present, and the created and
         * modified strings are parsed to dates through DateFormatUtil.
         */
        fun convertResultEntityDB(result: ResultListEntity): ResultListEntityDB {
            val mEntityDB = ResultListEntityDB()
            for (commons in result.commonTags) {
                val mCommonEntityDB = CommonTagsEntityDB(commons)
                mEntityDB.commonTags.add(mCommonEntityDB)
            }
            // A result without measure info leaves the DB entity's measureInfo at its default.
            if (result.measureInfo != null) {
                val mMeasureInfoEntityDB = MeasureInfoEntityDB()
                mMeasureInfoEntityDB.posture = result.measureInfo!!.posture
                mMeasureInfoEntityDB.subjectiveStressLevel = result.measureInfo!!.subjectiveStressLevel
                mMeasureInfoEntityDB.sleep_minutes = result.measureInfo!!.sleepMinutes
                mMeasureInfoEntityDB.localtime = result.measureInfo!!.localtime
                mEntityDB.measureInfo = mMeasureInfoEntityDB
            }

            result.tags.forEach {
                val mTagEntityDB = ResultListTagsEntityDB(it)
                mEntityDB.tags.add(mTagEntityDB)
            }
            mEntityDB.appVersion = result.appVersion
            mEntityDB.averageHeartRate = result.averageHeartRate
            mEntityDB.stressLevel = result.stressLevel
            mEntityDB.created = DateFormatUtil.getDateFromString(result.created)
            mEntityDB.gpsAltitude = result.gpsAltitude
            mEntityDB.gpsHorizontalAccuracy = result.gpsHorizontalAccuracy
            mEntityDB.gpsAltitude = result.gpsAltitude
            mEntityDB.gpsLatitude = result.gpsLatitude
            mEntityDB.gpsLongitude = result.gpsLongitude
            mEntityDB.gpsVerticalAccuracy = result.gpsVerticalAccuracy
            mEntityDB.hrArray = result.hrArray
            mEntityDB.id = result.id
            mEntityDB.memo = result.memo
            mEntityDB.modified = DateFormatUtil.getDateFromString(result.modified)
            mEntityDB.moduleVersion = result.moduleVersion
            mEntityDB.user = result.user
            return mEntityDB
        }

        /**
         * Realm does not delete linked objects together with their owner, so each result's tags,
         * measure info and common tags are removed first and the results themselves last; callers
         * must be inside a Realm write transaction, as Realm requires for any delete.
         */
        fun delete(resultList: RealmResults<ResultListEntityDB>) {
            resultList.forEach {
                it.tags.deleteAllFromRealm()
                it.measureInfo?.deleteFromRealm()
                it.commonTags.deleteAllFromRealm()
            }
            resultList.deleteAllFromRealm()
        }
    }

    /**
     * The error dialog's positive button closes the screen.
     */
    override fun onPositiveClick() {
        finish()
    }

    /**
     * The library singleton used by every measurement call in this class.
     */
    val lib = PPGLib
    /**
     * Uptime in milliseconds at which the library opened; null whenever no measurement is running.
     */
    var startedAt: Long? = null
    /**
     * True while startedAt is set, which nextRandomMame requires before it moves past a tip page.
     */
    private val mStartFlg: Boolean
        get() = startedAt != null
    var mAdapter: MeasureQuestionsPagerAdapter? = null
    /**
     * Uptime of the last answer or auto-advanced cover page; the next answer's thinking time is
     * measured from it.
     */
    var answeredAt: Long? = null
    /**
     * questionClick compares against this id to send answer_start.
     */
    var firstQuestionId: Int? = null
    /**
     * questionClick compares against this id to send answer_end.
     */
    var lastQuestionId: Int? = null
    /**
     * Number of results saved locally when the screen was created, sent as nMeasure with
     * measurement events.
     */
    var currentMeasureCount = 0

    /**
     * Guards calibration_complete so it is sent once per run; onStop clears it when an unfinished
     * run restarts.
     */
    var calibrationCompleted = false
    /**
     * Guards first_pulse; nothing in this class clears it, so that event is sent at most once per
     * activity instance.
     */
    var initialPulseDetected = false
    /**
     * Pager positions that onPageSelected moves past by itself after a delay.
     */
    var mPositionsForCover = ArrayList<Int>()


    /**
     * The number of tip pages that InitQuestionsPagerRunnable gives the question pager.
     */
    val randomMax = 10
    /**
     * Reset together with the tip list in getMameRandom.
     */
    var mRandomSetList = ArrayList<Int>()

    /**
     * The pending runnable that builds the question pager, posted by initQuestionsPager.
     */
    var mInitializeQuestionPager: Runnable? = null

    /**
     * Handles an open status. Open and AlreadyOpen mark the measurement as started and clear the
     * start UI. Every other status goes to openFailed.
     */
    val openHandler: (PPGLibOpenStatus) -> Unit = { status ->


        if (BuildConfig.DEBUG) {
            // Debug builds show the library version on screen once it is open.
            when (status.type) {
                PPGLibOpenStatusType.Open, PPGLibOpenStatusType.AlreadyOpen -> {
                    runOnUiThread {

                        findViewById<TextView>(R.id.txv_lib_version)?.text =
                                "PPGLib " + lib.libVersion
                        findViewById<TextView>(R.id.txv_lib_version)?.visibility = View.VISIBLE
                    }
                }

                else -> {
                }
            }
        }

        when (status.type) {
            PPGLibOpenStatusType.Open, PPGLibOpenStatusType.AlreadyOpen -> {
                // Starting the clock here makes mStartFlg true, which lets nextRandomMame page
                // past tips.
                startedAt = SystemClock.uptimeMillis()

                // Reopening an already open library proceeds like a fresh open; only debug builds
                // warn about it.
                if (status.type == PPGLibOpenStatusType.AlreadyOpen) {
                    if (BuildConfig.DEBUG) {
                        AlertDialog.Builder(this)
                                .setMessage("PPGLib has already been open!(DEBUG Modeでのみ表示)")
                                .setPositiveButton(android.R.string.ok) { dialog, which ->
                                    dialog.dismiss()
                                }
                                .setCancelable(false)
                                .create()
                                .show()
                    }
                }
                // The popup fades only if it is still fully opaque, so a popup that is already
                // fading or hidden is left alone.
                if (findViewById<RelativeLayout>(R.id.ly_measure_popup).alpha == 1.0f) { // Fade-out popup
                    val anim = ObjectAnimator.ofFloat(findViewById(R.id.ly_measure_popup), "alpha", 0.0f)
                    // A 1500 ms fade to alpha 0; PPGLibTestFailed later reads an alpha of exactly
                    // 0.0 as the popup having gone.
                    anim.duration = 1500
                    anim.start()
                }
                // A finish area left visible from an earlier run is hidden when a new run opens.
                if (findViewById<RelativeLayout>(R.id.ly_measure_finish_area).visibility == View.VISIBLE) {
                    findViewById<RelativeLayout>(R.id.ly_measure_finish_area).visibility = View.GONE
                }
            }
            else -> {
                openFailed(status)
            }
        }
    }

    /**
     * Defaults to female and 30. onCreate overrides the age and sets male only when the stored
     * gender matches MALE. Both values feed the library and the ad targeting.
     */
    var currentUserGender = PPGLibGender.Female
    var currentUserAge = 30

    private var mVideoUrl: String? = null
    private var mClickUrl: String? = null
    private var mCreativeID: String? = null

    /**
     * Setup order matters. The layout must be set before any findViewById, and the API base URL is
     * configured before any library call. adPlayer must exist before loadVideo, because a fetched
     * ad is loaded straight into it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measure)

        findViewById<PPGView>(R.id.vg_ppgview).setTintColor(ContextCompat.getColor(this, R.color.brand_color))

        //PPG LibのAPIのURI設定
        lib.configureAPIBaseURL(BuildSetting.API_BASE_URL)

        // nMeasure for analytics is the number of results already saved in Realm.
        currentMeasureCount = RealmWrapper(this).realm.where(ResultListEntityDB::class.java).findAll().size

        // 広告用に年齢性別取得
        currentUserAge = MeasureUtil.getUserAge(SharedPreferencesUtil.getBirth(this))
        if (SharedPreferencesUtil.getGender(this) == Const.GENDER_KBN.MALE.toString()) {
            currentUserGender = PPGLibGender.Male
        }

        // The caller must pass a ResultListEntity under this extra; the cast throws if it is
        // absent or of another type.
        mStressLists = intent.extras.getSerializable(BaseSetting.IntentExtraName.RESULTLIST.intentName)
                as ResultListEntity

        mAnswerStringList = ArrayList()
        mSurveyList = ArrayList()

        findViewById<Button>(R.id.bt_finish_measure).setOnClickListener { onGotoResultButtonTapped() }
        // Starts the chain survey items, then tips, then the question pager.
        getSurveyList()

        adPlayer = VideoAdPlayerView(this)
        // The video ad is fetched only when both the locale setting and the movie configuration
        // allow it.
        if(LocaleUtil.getInMeasureMovieAdVisibleFlg(this) && BaseActivity.checkConfigMovie()){
            loadVideo()
        }

        mRealmWrapper = RealmWrapper(this)

        findViewById<TextureView>(R.id.txv_camera_preview).surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // Resets the measurement UI and raises the flag that startPPG waits on, since opening
            // the library needs this surface.
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
                Log.d("SurfaceTextureListener", "start Measure")
                initializeForMeasure()
                surfaceTextureAvailable=true

            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
            }

            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
            }
        }
    }

    /**
     * Every resume calls startPPG, which opens the library once the preview surface is ready and
     * at most once per measurement.
     */
    override fun onResume() {
        super.onResume()

        // Keep Screen ON.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        startPPG()
    }

    override fun onPause() {
        super.onPause()

        // Release keep-screen-on
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onStop() {
        super.onStop()

        // release all resources for PPGLib
        lib.stopPPGLib()
        // With startedAt cleared, nextRandomMame stops paging past tips until the library opens
        // again.
        startedAt = null
        // A measurement that had not ended is over once the library stops (the guide, the screen
        // going off), so the next onResume's startPPG measures again from the start.
        // Its questionnaire starts again too: the answers given so far go, and the pager is built
        // anew once the new measurement calibrates (a pager not yet built is still on its way).
        if (!mMeasureEndFlg) {
            // Puts the PPG view, popup and finish area back to their starting state.
            initializeForMeasure()
            startPPGcalled = false
            calibrationCompleted = false
            mSurveyList.clear()
            if (mAdapter != null) initQuestionsPager()
        }

        findViewById<NonSwipeViewPager>(R.id.ly_measure_question_pager).clearOnPageChangeListeners()
        mAdapter = null
        // The pager returns to its first page and its listener is detached until the branch above
        // rebuilds it.
        findViewById<NonSwipeViewPager>(R.id.ly_measure_question_pager).currentItem = 0
        // If an ad was loaded, ends its playback and cancels the ad poll.
        stopAdVideo()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        // Leaving the app closes the library and ends this screen instead of pausing the
        // measurement.
        lib.closePPGLib()

        // A stop/kill event is sent only if a measurement was running, with the library's info
        // data plus nMeasure.
        if (startedAt != null) {
            startedAt = null

            var eventData = HashMap<String, Any?>()
            for ((k, v) in lib.info.eventData())  // convert <Any!, Any!> to <String, Any?>
                eventData[k as String] = v
            eventData["nMeasure"] = currentMeasureCount
            EventTracker.sendEvent(EventTracker.Category.Measure, "stop", "kill", eventData)
        }
        finish()
    }

    /**
     * Returns the PPG view, popup and finish area to their pre-measurement state and clears both
     * run markers. It is called when the preview surface appears and when onStop drops an
     * unfinished run.
     */
    fun initializeForMeasure() {
        startedAt = null

        // Initialize UI components( PPGViews )'s view to initial state.
        findViewById<PPGView>(R.id.vg_ppgview).initializeUIComponents()

        // make UI touchable
        findViewById<PPGView>(R.id.vg_ppgview).setTapListeners(this)

        findViewById<RelativeLayout>(R.id.ly_measure_popup).setAlpha(1.0f)
        findViewById<RelativeLayout>(R.id.ly_measure_finish_area).visibility = View.GONE
        mMeasureEndFlg = false //計測終了フラグを倒す
    }

    /**
     * Shows the user why the open failed. undefined does nothing, a denied camera permission gets
     * its own message, and every other status gets a generic error. Both dialogs are tracked,
     * cannot be cancelled, and close the screen on OK.
     */
    fun openFailed(libOpenStatus: PPGLibOpenStatus) {
        when (libOpenStatus.type) {

            PPGLibOpenStatusType.undefined -> {
            }

            PPGLibOpenStatusType.CameraPermissionDenied -> {
                EventTracker.sendEvent(EventTracker.Category.Measure, "cannot_open", libOpenStatus.type.toString(), null)
                AlertDialog.Builder(this)
                        .setMessage(getString(R.string.measure_open_permission))
                        .setPositiveButton(android.R.string.ok) { dialog, which ->
                            dialog.dismiss()
                            finish()
                        }
                        .setCancelable(false)
                        .create()
                        .show()
            }

            else -> {
                EventTracker.sendEvent(EventTracker.Category.Measure, "cannot_open", libOpenStatus.type.toString(), null)
                AlertDialog.Builder(this)
                        .setMessage(getString(R.string.measure_open_error))
                        .setPositiveButton(android.R.string.ok) { dialog, which ->
                            dialog.dismiss()
                            finish()
                        }
                        .setCancelable(false)
                        .create()
                        .show()
            }
        }
    }

    private var startPPGcalled = false
    private var surfaceTextureAvailable = false
    /**
     * Polls every 1000 ms on the main looper until the preview surface exists, then opens the
     * library once. Each resume that arrives before the surface is ready starts its own poll, and
     * startPPGcalled keeps those polls from opening twice.
     */
    private fun startPPG() {
        if(!surfaceTextureAvailable){
            // Retry until the camera preview surface is ready.
            Handler(Looper.getMainLooper()).postDelayed({
                startPPG()
            },1000)
        }else if(!startPPGcalled){
            // This is set before opening so that repeated onResume calls do not open the library
            // twice. onStop clears it when it stops an unfinished measurement.
            startPPGcalled = true
            // Opens the stress check test with this activity, the stored age and gender, the PPG
            // view and the preview texture; the open status is handed to
            // MeasureOpenHandlerCallback.
            lib.openPPGLib(this, PPGLibTestType.StressCheckTest, currentUserAge, currentUserGender,
                    findViewById<PPGView>(R.id.vg_ppgview), findViewById<TextureView>(R.id.txv_camera_preview), this, InternalParameters(), MeasureOpenHandlerCallback(this))
        }
    }

    /**
     * Ad state is torn down before the library stops, and clearing mVideoLoadFlg makes any later
     * player callback do nothing.
     */
    override fun onCloseIconTapped() {
        val intent = Intent(applicationContext, HistoryActivity::class.java)
        stopAdVideo()
        mVideoLoadFlg = false
        lib.stopPPGLib()

        this@MeasureActivity.startActivity(intent)
        this@MeasureActivity.finish()

    }

    override fun onGuideIconTapped() {
        startActivity(Intent(applicationContext, MeasureGuideActivity::class.java))
    }

    /**
     * Calibration and first-pulse events update state and return before the generic tracking
     * below. Finger events show or clear a PPG view message only after the popup has started
     * fading; otherwise they return untracked. Every event that reaches the end is sent as an
     * event or a retry with its data.
     */
    override fun PPGLibEventHappened(event: PPGLibEvent) {
        when (event.type) {
            PPGLibEventType.CameraDriverCalibrationCompleted -> {
                // The progress text and popup fade are posted to the main looper, where view
                // changes must run.
                Handler(Looper.getMainLooper()).post{
                    findViewById<PPGView>(R.id.vg_ppgview).changeProgressText(getString(R.string.measure_analyzing))
                    if (findViewById<RelativeLayout>(R.id.ly_measure_popup).alpha == 1.0f) { // Fade-out popup
                        val anim = ObjectAnimator.ofFloat(findViewById(R.id.ly_measure_popup), "alpha", 0.0f)
                        anim.duration = 1500
                        anim.start()
                    }
                }

                // calibration_complete goes out once until onStop clears the flag for a new run.
                if (!calibrationCompleted) {
                    calibrationCompleted = true
                    EventTracker.sendEvent(EventTracker.Category.Measure, "calibration_complete", "", null)
                }
                return
            }

            //★FingerDisappear
            PPGLibEventType.CameraDriverFingerDisappeared -> {
                // While the popup is still fully opaque, the event is dropped: no message is shown
                // and nothing is tracked.
                if(findViewById<RelativeLayout>(R.id.ly_measure_popup).alpha != 1.0f){
                    findViewById<PPGView>(R.id.vg_ppgview).post {
                        findViewById<PPGView>(R.id.vg_ppgview).displayMessage(getString(R.string.measure_information_fingerdisappear), 3000)
                    }

                }else{
                    return
                }

            }

            //★FingerRestored
            PPGLibEventType.CameraDriverFingerRestored -> {

                // A restored finger clears the message only under the same popup rule; otherwise
                // it is dropped untracked.
                if(findViewById<RelativeLayout>(R.id.ly_measure_popup).alpha != 1.0f){

                    findViewById<PPGView>(R.id.vg_ppgview).post {
                        findViewById<PPGView>(R.id.vg_ppgview).clearMessage()
                    }
                }else{
                    return
                }

            }

            //★TrendFingerDisappeared
            PPGLibEventType.TrendFingerDisappeared -> {

                // A lost finger in the trend phase shows the reset message, under the same popup
                // rule.
                if(findViewById<RelativeLayout>(R.id.ly_measure_popup).alpha != 1.0f){
                    findViewById<PPGView>(R.id.vg_ppgview).post {
                        findViewById<PPGView>(R.id.vg_ppgview).displayMessage(getString(R.string.measure_information_reset), 3000)
                    }
                }else{
                    return
                }
            }

            //★StressMonitorFingerDisappeared
            PPGLibEventType.StressMonitorFingerDisappeared -> {

                // A lost finger in the stress monitor phase shows the same reset message, under
                // the same popup rule.
                if(findViewById<RelativeLayout>(R.id.ly_measure_popup).alpha != 1.0f){
                    findViewById<PPGView>(R.id.vg_ppgview).post {
                        findViewById<PPGView>(R.id.vg_ppgview).displayMessage(getString(R.string.measure_information_reset), 3000)
                    }
                }else{
                    return
                }
            }

            //★StressMonitorDetectedFirstPulse:
            PPGLibEventType.StressMonitorDetectedFirstPulse -> {
                // Marks the first pulse and returns, so this event never reaches the generic
                // tracking.
                if (!initialPulseDetected) {
                    initialPulseDetected = true
                    EventTracker.sendEvent(EventTracker.Category.Measure, "first_pulse", "", null)
                }
                return
            }

            else -> ""
        }

        // Merges the event's userInfo and then its measure data into one string-keyed map. A key
        // that is not a String fails the cast, a later duplicate key overwrites an earlier one,
        // and nMeasure is added last.
        var eventData = HashMap<String, Any?>()
        for ((k, v) in event.userInfo)  // convert <Any!, Any!> to <String, Any?>
            eventData[k as String] = v
        for ((k, v) in event.measureInfo.eventData())  // convert <Any!, Any!> to <String, Any?>
            eventData[k as String] = v
        eventData["nMeasure"] = currentMeasureCount

        var eventLabel = event.type.toString()

        // isRetryEvent picks the action name, and the event type's name becomes the label.
        EventTracker.sendEvent(
                EventTracker.Category.Measure,
                if (event.isRetryEvent) "retry" else "event",
                eventLabel,
                eventData)
    }

    /**
     * Closes the library and clears startedAt, tracks the failure with its data, shows a restart
     * dialog on the UI thread and vibrates once for 300 ms.
     */
    override fun PPGLibTestFailed(reason: PPGLibFailedReason) {
        lib.closePPGLib()

        startedAt = null

        // lib is already in close state.

        EventTracker.sendEvent(
                EventTracker.Category.Measure,
                "fail",
                reason.type.toString(),
                HashMap<String,Any?>().apply {

                    for ((k, v) in reason.userInfo)  // convert <Any!, Any!> to <String, Any?>
                        put(k as String, v)
                    for ((k, v) in reason.measureInfo.eventData())  // convert <Any!, Any!> to <String, Any?>
                        put(k as String, v)
                    put("nMeasure", currentMeasureCount)
                })
        // An alpha of exactly 0.0 means the popup has finished fading, so the short failure texts
        // are used. An opaque or mid-fade popup, such as alpha 0.4, gets
        // measure_instruction_restart and measure_alert_restart.
        val alertMessage: String = if (findViewById<RelativeLayout>(R.id.ly_measure_popup).alpha == 0.0f)
            getString(R.string.measure_failed)
        else
            getString(R.string.measure_instruction_restart)
        val buttonMessage = if (findViewById<RelativeLayout>(R.id.ly_measure_popup).alpha == 0.0f)
            getString(R.string.measure_alert_restart_short)
        else
            getString(R.string.measure_alert_restart)

        runOnUiThread(TestFailedDialogRunnable(this, alertMessage, buttonMessage))

        // Vibration
        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        v.vibrate(300)
    }

    /**
     * On success, the heart rate, the heart-rate array and the collected survey answers go into
     * mStressLists and success is tracked. The finish area with the result button then appears,
     * and mMeasureEndFlg is set so onStop keeps this result.
     */
    override fun PPGLibTestConducted(heartRate: Float, hr_array: String, measureInfo: MeasureInformation, additionalData: HashMap<Any, Any>?) {
        startedAt = null
        mStressLists.averageHeartRate = heartRate
        mStressLists.hrArray = hr_array
        mStressLists.surveyAnswers = mSurveyList

        var map = HashMap<String, Any?>()
        for ((k, v) in measureInfo.eventData())  // convert <Any!, Any!> to <String, Any?>
            map.put(k as String, v)
        map.put("nMeasure", currentMeasureCount)
        EventTracker.sendEvent(EventTracker.Category.Measure, "success", "", map)
        Answers.getInstance().logCustom(CustomEvent("measure_success"))

        findViewById<RelativeLayout>(R.id.ly_measure_finish_area).visibility = View.VISIBLE

        mMeasureEndFlg = true //計測終了フラグを立てる

        // Vibration
        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Android reads the pattern as alternating off and on times: wait 200 ms, buzz 200 ms,
        // wait 200 ms, buzz 200 ms; -1 means no repeat.
        v.vibrate(longArrayOf(200, 200, 200, 200), -1)
    }

    /**
     * Created in onCreate, before any ad load can reach it.
     */
    private lateinit var adPlayer: VideoAdPlayerView

    /**
     * Set by displayNativeAd once an ad is loaded into the player, and cleared on load failure or
     * by the close icon; every playback callback and stopAdVideo skip their work while it is
     * false.
     */
    private var mVideoLoadFlg = false

    // on ready to play
    override fun onReadyToPlay() {
        // Plays only a loaded ad and tracks the start with the current measurement progress.
        if (mVideoLoadFlg) {
            adPlayer.playAd()

            EventTracker.sendEvent(EventTracker.Category.VIDEO_ad, "play_start", AdUtil.ADUNIT_VIDEO,
                    mapOf("creative_id" to (mCreativeID ?: ""),
                            "play_start_at" to 0,
                            "measure_progress" to lib.currentProgress()
                    ))
        }
    }

    // on reach end
    override fun onReachEnd(duration: Float) {

        // The finished creative's id is saved, so createTargeting sends it as played_creatives on
        // the next request; play_completed and a banner impression are then tracked.
        if (mVideoLoadFlg) {
            adPlayer.stopAd()
            Timber.i("mCreativeID is = " + mCreativeID)
            SharedPreferencesUtil.setPlayedCreativesID(applicationContext, mCreativeID)
            EventTracker.sendEvent(EventTracker.Category.VIDEO_ad, "play_completed", AdUtil.ADUNIT_VIDEO,
                    mapOf("creative_id" to (mCreativeID ?: ""),
                            "play_position" to duration,
                            "measure_progress" to lib.currentProgress()))

            EventTracker.sendEvent(EventTracker.Category.VIDEO_ad, "banner_imp", AdUtil.ADUNIT_VIDEO,
                    mapOf("creative_id" to (mCreativeID ?: "")))
        }
    }

    // on play stopped
    override fun onPlayStopped(position: Float) {

        // A stopped ad is tracked with its stop position and the measurement progress, and is then
        // counted as a banner impression.
        if (mVideoLoadFlg) {
            adPlayer.stopAd()
            EventTracker.sendEvent(EventTracker.Category.VIDEO_ad, "play_stop", AdUtil.ADUNIT_VIDEO,
                    mapOf("creative_id" to (mCreativeID ?: ""),
                            "play_position" to position,
                            "measure_progress" to lib.currentProgress()
                    ))

            EventTracker.sendEvent(EventTracker.Category.VIDEO_ad, "banner_imp", AdUtil.ADUNIT_VIDEO,
                    mapOf("creative_id" to (mCreativeID ?: "")))
            Timber.i("onPlayStopped adPlayer stop")
        }
    }

    // on banner tapped
    override fun onBannerTapped(): Boolean {
        // The returned value is mMeasureEndFlg, so it is true only after the measurement has
        // ended, and only then is banner_click tracked.
        if (mMeasureEndFlg) {
            EventTracker.sendEvent(EventTracker.Category.VIDEO_ad, "banner_click", AdUtil.ADUNIT_VIDEO,
                    mapOf("creative_id" to (mCreativeID ?: "")))
        }

        return mMeasureEndFlg
    }

    // A failed player is stopped and released, and its banner shown in its place, as at its end.
    override fun onError(e: Exception) {
        // play_error is tracked even when no ad is loaded; the stop and the banner impression
        // happen only when one is.
        EventTracker.sendEvent(EventTracker.Category.VIDEO_ad, "play_error", AdUtil.ADUNIT_VIDEO,
                mapOf("creative_id" to (mCreativeID ?: "")))
        if (mVideoLoadFlg) {
            adPlayer.stopAd()
            EventTracker.sendEvent(EventTracker.Category.VIDEO_ad, "banner_imp", AdUtil.ADUNIT_VIDEO,
                    mapOf("creative_id" to (mCreativeID ?: "")))
        }
    }

    override fun onPlayEnd() {
        if (mVideoLoadFlg) {
            // Removes the ad view from the PPG view once playback has ended.
            findViewById<PPGView>(R.id.vg_ppgview).closeAdView()
        }
        Timber.i("onPlayEnd adPlayer end")
    }

    /**
     * Closes the ad view and stops the media player only if it is actually playing, then cancels
     * the progress poll. Nothing happens unless an ad was loaded.
     */
    private fun stopAdVideo() {
        if (mVideoLoadFlg) {
            findViewById<PPGView>(R.id.vg_ppgview).closeAdView()
            if (adPlayer.nowPlaying) {
                if (adPlayer.mMediaPlayer.isPlaying) {
                    adPlayer.stopAd()
                }
            }
            Timber.i("close video Stop Measuring")
            if (updateCheck != null) {
                handler.removeCallbacks(updateCheck)
            }
        }
    }

    /**
     * Requests one native custom-template ad. A fetched ad goes to displayNativeAd, asset clicks
     * are ignored, and a load failure clears mVideoLoadFlg.
     */
    private fun loadVideo() {

        val nativeAdFetchedHandler: (NativeCustomTemplateAd) -> Unit = { nativeAd ->
            displayNativeAd(nativeAd)
        }

        val nativeAdClickedHandler: (NativeCustomTemplateAd, String) -> Unit = { _, assetName ->
        }

        val nativeAdLoader: AdLoader = AdLoader.Builder(this, AdUtil.ADUNIT_VIDEO)
                .forCustomTemplateAd(AdUtil.ADTEMPLATE_VIDEO,
                        { nativeAd ->
                            nativeAdFetchedHandler(nativeAd)
                        },
                        { nativeAd, assetName ->
                            nativeAdClickedHandler(nativeAd, assetName)
                        }
                )
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        super.onAdFailedToLoad(errorCode)
                        mVideoLoadFlg = false
                    }
                })
                .build()

        val adRequest: PublisherAdRequest = createTargeting()
        nativeAdLoader.loadAd(adRequest)
    }

    // Create AdRequest for Video
    private fun createTargeting(): PublisherAdRequest{
        // Rounds the age up to a multiple of ten: 34 gives ceil(3.4) = 4, so "40"; 30 stays "30";
        // 31 gives "40".
        val age_10: String = ( Math.ceil(currentUserAge / 10.toDouble()) * 10).toInt().toString()

        Timber.i("PlayedCreativesID list = " + SharedPreferencesUtil.getPlayedCreativesID(this))

        val mBuilder: PublisherAdRequest.Builder = PublisherAdRequest.Builder()
                .addCustomTargeting("gender", when (currentUserGender) {
                    PPGLibGender.Male -> "M"
                    PPGLibGender.Female -> "F"
                })
                .addCustomTargeting("played_creatives", SharedPreferencesUtil.getPlayedCreativesID(this))
                .addCustomTargeting("age_10", age_10)

        return mBuilder.build()
    }

    private var mBannerDrawable: Drawable? = null
    /**
     * Reads the image, video_url, click_url and creative_id assets and loads them into the player
     * with this activity as its listener. It then starts the poll that shows the player inside the
     * PPG view.
     */
    private fun displayNativeAd(nativeCustomTemplateAd: NativeCustomTemplateAd) {
//       Get assets
        val nativeAdImages = nativeCustomTemplateAd.getImage("image")
        mBannerDrawable = nativeAdImages.drawable

        // video url
        mVideoUrl = nativeCustomTemplateAd.getText("video_url").toString()
        Timber.i("video url = " + mVideoUrl)

        //click url
        mClickUrl = nativeCustomTemplateAd.getText("click_url").toString()
        mCreativeID = nativeCustomTemplateAd.getText("creative_id").toString()

        mVideoLoadFlg = true

        // Video to Player
        adPlayer.setListener(this).loadAd(Uri.parse(mVideoUrl), mBannerDrawable!! , Uri.parse(mClickUrl))


        updateCheck = Runnable {
            Timber.i("getCurrentProgress = " + lib.currentProgress())
            // The poll reposts itself every 3000 ms until progress exceeds 3. For example,
            // progress 2 reposts; progress 4 shows the player and stops polling.
            if (!isAdplayerShown && lib.currentProgress() > 3) {
                isAdplayerShown = true

                adPlayer.show(this)
                findViewById<PPGView>(R.id.vg_ppgview).displayAdView(adPlayer)
                Timber.i("---- video load success ----")
                handler.removeCallbacks(updateCheck)
            } else {
                handler.postDelayed(updateCheck, 3000)  // check every 3s
            }
        }
        // poll the measurement progress until the ad is shown
        handler.postDelayed(updateCheck, 3000)
    }


    /**
     * Records the chosen answer and tracks answer_start or answer_end for the first and last
     * question ids, plus an answer event with duration and progress. It then moves the pager one
     * page on.
     */
    override fun questionClick(questionID: Int, selectID: Int, selectBody: String, nowPosition: Int, surveyItem: Int, expiredAt: String) {
        val entity = SurveyAnswerEntity()
        entity.surveyItem = surveyItem
        entity.surveyItemChoice = selectID
        entity.expiredAt = expiredAt
        mSurveyList.add(entity)

        val map = HashMap<String, Any?>()
        map.put("duration", lib.duration())
        map.put("progress", lib.currentProgress())

        if (firstQuestionId == questionID) {
            EventTracker.sendEvent(EventTracker.Category.Measure, "answer_start", "", map)
        }
        if (lastQuestionId == questionID) {
            EventTracker.sendEvent(EventTracker.Category.Measure, "answer_end", "", map)
        }
        if (answeredAt != null) {
            // Thinking time is the gap since the last answer or cover page, in seconds: 2500 ms of
            // uptime gives 2.5. It is left out while answeredAt is still null.
            map.put("thinking_time", (SystemClock.uptimeMillis() - answeredAt!!) * 0.001f)
        }
        EventTracker.sendEvent(EventTracker.Category.Measure, "answer", "q_" + questionID, map)
        answeredAt = SystemClock.uptimeMillis()
        findViewById<NonSwipeViewPager>(R.id.ly_measure_question_pager).setCurrentItem(findViewById<NonSwipeViewPager>(R.id.ly_measure_question_pager).getCurrentItem() + 1)
    }

    /**
     * Moves past a tip page only while a measurement is running and the caller asks for it. If the
     * page after the new current one is the end page, that page is then asked to delay.
     */
    override fun nextRandomMame(nowPosition: Int, nextFlg: Boolean) {
        Timber.i("nextRandomMame check nowPosition = " + nowPosition)

        if (mStartFlg && nextFlg) {
            Timber.i("nextRandomMame next")
            findViewById<NonSwipeViewPager>(R.id.ly_measure_question_pager).setCurrentItem(findViewById<NonSwipeViewPager>(R.id.ly_measure_question_pager).getCurrentItem() + 1)
            val nextFragment:Fragment?
            if(null != mAdapter){
                // The lookup is one past the page just moved to; without an adapter there is no
                // fragment to check.
                nextFragment = mAdapter!!.findFragmentByPosition(findViewById<NonSwipeViewPager>(R.id.ly_measure_question_pager),findViewById<NonSwipeViewPager>(R.id.ly_measure_question_pager).getCurrentItem() + 1)

            }else{
                nextFragment = null
            }
            if (nextFragment is QuestionsEndFragment) {
                nextFragment.delayNextMame()
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * A cover page moves on by itself 5000 ms after it is selected, and answeredAt is reset so the
     * next answer's thinking time starts from there.
     */
    override fun onPageSelected(position: Int) {
        Timber.d("pageSelected position=" + position)
        if (mPositionsForCover.indexOf(position) >= 0) {
            Handler(Looper.getMainLooper()).postDelayed({
                        answeredAt = SystemClock.uptimeMillis()
                        findViewById<NonSwipeViewPager>(R.id.ly_measure_question_pager).setCurrentItem(findViewById<NonSwipeViewPager>(R.id.ly_measure_question_pager).getCurrentItem() + 1)
                    }
                    , 5000)
        }
    }

    /**
     * Builds the pager 3000 ms later through InitQuestionsPagerRunnable. It is called once the
     * tips arrive or fail, and again from onStop when an unfinished run already had a pager.
     */
    private fun initQuestionsPager() {
        mInitializeQuestionPager = InitQuestionsPagerRunnable(this)
        val handler = Handler(Looper.getMainLooper())
        val delay = 3000L
        handler.postDelayed(mInitializeQuestionPager,delay)
    }


    /**
     * Shows a progress dialog and asks the library for the stress level of the recorded heart-rate
     * array, passing StressLevelHandler and onFailure for the outcome.
     */
    private fun onGotoResultButtonTapped() {
        // For a test ID, posts the result. onNext keeps the server's entity; onCompleted closes
        // the dialog and opens history; onError only closes the dialog, so the user stays on this
        // screen.
        val onSuccess: (Int) -> Unit = { testID: Int ->
            Timber.d("calcStressLevelAsync success. testid = ${testID}");

            EventTracker.sendEvent(EventTracker.Category.Measure, "calculate_success", testID.toString(), null)

            postStressResultStream(mStressLists)
                    .subscribe(object : Observer<ResultListEntity> {
                        override fun onNext(data: ResultListEntity) {
                            mStressLists = data
                        }

                        override fun onCompleted() {
                            ComProgressDialog.dismissDialog()
                            startActivity(Intent(applicationContext, HistoryActivity::class.java))
                            finish()
                        }

                        override fun onError(e: Throwable?) {
                            Timber.e("postStressResultStream onError = " + e?.message)
                            EventTracker.sendEvent(EventTracker.Category.Measure, "calculate_fail", "", null)
                            ComProgressDialog.dismissDialog()
                        }
                    })
        }
        // On failure, tracks calculate_fail, closes the progress dialog on the UI thread and shows
        // an alert there.
        val onFailure: () -> Unit = {
            Timber.e("calcStressLevelAsync faild.");
            EventTracker.sendEvent(EventTracker.Category.Measure, "calculate_fail", "", null)
            runOnUiThread {
                ComProgressDialog.dismissDialog()
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.measure_ppglib_common_title))
                        .setMessage(getString(R.string.measure_instruction_poststress_faild))
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show()
            }
        }
        ComProgressDialog.showDialog(this)

        // hrArray is set by PPGLibTestConducted, and the button leading here sits in the finish
        // area that the same callback reveals; without that value the !! throws.
        lib.calcStressLevelAsync(
                SharedPreferencesUtil.getToken(this),
                currentUserGender,
                currentUserAge,
                mStressLists.hrArray!!,
                StressLevelHandler(this),
                onFailure
        )
    }


    /**
     * Builds the registration body from the result, the stored user id and the app's version code.
     * It serializes the body with nulls kept as JSON null and returns the request Observable,
     * which runs on a new thread and delivers on the main thread.
     */
    fun postStressResultStream(resultListEntity: ResultListEntity): Observable<ResultListEntity> {
        val gson = GsonBuilder().serializeNulls().create()
        val entity = RegisterStressEntity()

        entity.memo = resultListEntity.memo
        entity.user = SharedPreferencesUtil.getMeId(applicationContext).toInt()
        entity.averageHeartRate = resultListEntity.averageHeartRate
        entity.hrArray = resultListEntity.hrArray
        entity.stressLevel = resultListEntity.stressLevel
        entity.tags = resultListEntity.tags
        entity.appVersion = PackageUtil.getVersionCode(applicationContext).toString()
        entity.commonTags = resultListEntity.commonTags
        // measureInfo is copied only when present; otherwise the request entity keeps its own
        // value.
        resultListEntity.measureInfo?.let {
            entity.measureInfo = it
        }
        entity.surveyAnswers = resultListEntity.surveyAnswers

        var json = gson.toJson(entity)
        Timber.i("postStressResultStream =  " + json)
        val  body: TypedInput = TypedByteArray("application/json", json.toByteArray())
        return StressScanModel.getRestAdapter().create(StressScanApi::class.java)
                .registerStress(body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())

    }

    lateinit var mRealmWrapper: RealmWrapper
    /**
     * The result passed in by the intent. It is filled by PPGLibTestConducted and replaced by the
     * server's copy once posted.
     */
    var mStressLists = ResultListEntity()
    /**
     * Answers collected by questionClick; onStop empties it when an unfinished run restarts.
     */
    private var mSurveyList = ArrayList<SurveyAnswerEntity>()

    var mStressCheckList = ArrayList<SurveyItemsEntity>()
    var mEnqueteList = ArrayList<SurveyItemsEntity>()
    var mAnswerStringList = ArrayList<String>()

    /**
     * Fetches survey items and splits them: items of survey 1 go to mStressCheckList and all
     * others to mEnqueteList. Success and failure both continue to getMameRandom, so the pager is
     * built either way.
     */
    private fun getSurveyList() {
        mStressCheckList = ArrayList<SurveyItemsEntity>()
        mEnqueteList = ArrayList<SurveyItemsEntity>()
        subscriptions.add(StressScanModel.getRestAdapter()
                .create(StressScanApi::class.java)
                .getSurveyItems()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ArrayList<SurveyItemsEntity>> {
                    override fun onNext(data: ArrayList<SurveyItemsEntity>) {
                        for (item in data) {
                            // The !! throws if an item arrives without its survey.
                            if (item.survey!!.id == 1) {
                                mStressCheckList.add(item)
                            } else {
                                mEnqueteList.add(item)
                            }
                        }

                    }

                    override fun onCompleted() {
                        getMameRandom()
                    }

                    override fun onError(e: Throwable?) {
                        Timber.e("MeasureActivity getSurveyList error = " + e?.message, e)
                        Timber.e("質問取得に失敗")
                        getMameRandom()
                    }
                }))
    }

    var mRandomMameList = ArrayList<RandomMameEntity>()

    /**
     * Collects each emitted tip into mRandomMameList. Whether the call completes or fails, it then
     * schedules the pager build.
     */
    private fun getMameRandom() {
        mRandomMameList = ArrayList<RandomMameEntity>()
        mRandomSetList = ArrayList<Int>()
        subscriptions.add(StressScanModel.getRestAdapter()
                .create(StressScanApi::class.java)
                .getRandomMame()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<RandomMameEntity> {
                    override fun onNext(data: RandomMameEntity) {
                        mRandomMameList.add(data)
                    }

                    override fun onCompleted() {
                        initQuestionsPager()
                    }

                    override fun onError(e: Throwable?) {
                        Timber.e("MeasureActivity getMameRandom error = " + e?.message, e)
                        Timber.e("豆知識の取得に失敗")
                        initQuestionsPager()
                    }
                }))
    }

    // Back navigation is disabled on this screen.
    override fun onBackPressed() {
    }

}
