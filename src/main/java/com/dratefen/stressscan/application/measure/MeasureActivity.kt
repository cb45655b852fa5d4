/*
 * Runs a camera pulse (PPG) measurement while showing a pager of survey questions and, when
 * allowed, a video ad. onCreate reads the result entity from the intent, starts the question load,
 * and either requests an ad or sets adReady directly. onResume calls startCapture, which keeps
 * posting a retry until adReady is true and then hands the camera views to the shared PpgMeasurer
 * once. The measurer reports events, success and failure back through the listener methods here,
 * which log analytics, switch the popup and finish area and vibrate. Answers pile up in
 * answerItems and answerIds, which also decide how many question pages to skip.
 */
package com.dratefen.stressscan.application.measure

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import com.dratefen.ppglib.PPGView
import com.dratefen.ppglib.PpgGender
import com.dratefen.ppglib.MeasureConfig
import com.dratefen.ppglib.MeasureType
import com.dratefen.ppglib.PpgEventListener
import com.dratefen.ppglib.PpgMeasureInfo
import com.dratefen.ppglib.PpgMeasureListener
import com.dratefen.ppglib.PpgMeasurer
import com.dratefen.ppglib.event.PpgError
import com.dratefen.ppglib.event.PpgErrorType
import com.dratefen.ppglib.event.PpgEvent
import com.dratefen.ppglib.event.PpgEventType
import com.dratefen.ppglib.event.PpgFailure
import com.dratefen.stressscan.R
import com.dratefen.stressscan.application.BaseActivity
import com.dratefen.stressscan.application.history.HistoryActivity
import com.dratefen.stressscan.application.widgets.ActivityCloseListener
import com.dratefen.stressscan.application.widgets.NonSwipeViewPager
import com.dratefen.stressscan.data.KohadaAPI
import com.dratefen.stressscan.data.entity.AnswerItem
import com.dratefen.stressscan.data.entity.RandomAdvice
import com.dratefen.stressscan.data.entity.ResultListEntity
import com.dratefen.stressscan.data.entity.SurveyItem
import app.common.core.ViewIds
import app.common.core.db.MeasureLoader
import app.common.core.util.ActivityTracker
import app.common.core.util.Analytics
import app.common.core.util.Analytics.AnalyticsScreen
import app.common.core.util.AppConfig
import app.common.core.util.ColorResolver
import app.common.core.util.IntentExtra
import app.common.core.util.PermissionHelper
import app.common.core.util.UserGender
import app.common.core.util.UserPrefs
import app.common.core.util.colorOf
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import java.io.Serializable
import kotlin.math.ceil

/**
 * The activity itself is the listener for the measurer, the question pager and adapter, the close
 * action and the video player; the helper runnables and listeners below each receive this
 * activity.
 */
class MeasureActivity : BaseActivity(), PpgEventListener, PpgMeasureListener, QuestionPagerAdapter.Listener, ViewPager.OnPageChangeListener, ActivityCloseListener, VideoAdListener {
    /**
     * Set true only in onMeasureSuccess and cleared in resetView; onStop reads it to decide
     * whether capture may be requested again.
     */
    private var measureFinished = false

    /**
     * Kept so stopMeasuring can remove the pending ad start from handler before it runs.
     */
    private var adStartRunnable: Runnable? = null
    private lateinit var adPlayer: VideoAdPlayerView
    private var bannerImage: Drawable? = null
    private var videoUrl: String? = null
    private var clickUrl: String? = null
    private var creativeId: String? = null
    /**
     * Set in showVideoAd and cleared in onHistoryRequested; the video callbacks and stopMeasuring
     * do nothing while it is false.
     */
    private var adShowing = false

    private var measureReady = false
    private var cameraReady = false
    private val adBanners = ArrayList<AdBanner>()

    /**
     * Any non-null value counts as a running measurement for isMeasureStarted; stop, success,
     * failure, reset and leaving the app all clear it.
     */
    private var measureStartTime: Long? = null
    /**
     * Uptime in milliseconds of the previous answer, used to derive thinking_time; null until the
     * first answer.
     */
    private var lastAnswerTime: Long? = null
    /**
     * Compared with each answered question id to log answer_start, as endQuestionId does for
     * answer_end.
     */
    private var startQuestionId: Int? = null
    private var endQuestionId: Int? = null
    /**
     * Defaults used until onCreate reads the saved profile; both go into ad targeting and into the
     * measurer.
     */
    private var gender = PpgGender.Female
    private var age = 30
    /**
     * Filled in onCreate from the number of pages MeasureLoader reports and attached as nMeasure
     * to every measurement log record.
     */
    private var measureCount = 0
    /**
     * One-shot flags so calibration_complete and first_pulse are each logged at most once per
     * activity instance.
     */
    private var calibrationDone = false
    private var firstPulseSeen = false

    /**
     * Gates startCapture; onCreate sets it at once when no ad is requested.
     */
    private var adReady = false
    /**
     * Stops startCapture from starting capture twice; onStop clears it again unless the
     * measurement had finished.
     */
    private var captureRequested = false
    private var delayedStartTask: Runnable? = null

    private var fragmentAdapter: QuestionPagerAdapter? = null
    private val ppgMeasurer = PpgMeasurer.instance
    /**
     * onPageSelected schedules the auto-advance only for positions contained in this list.
     */
    private var pageIndices = ArrayList<Int>()
    private var mainQuestions = ArrayList<SurveyItem>()
    private var subQuestions = ArrayList<SurveyItem>()
    /**
     * onAnswerSelected reads this pool with questionIndex - 1, so question indices are 1-based.
     */
    private var questionPool = ArrayList<SurveyItem>()
    private var answerItems = ArrayList<AnswerItem>()
    private var answerLabels = ArrayList<String>()
    private var answerIds = ArrayList<Int>()
    private val pageSize = 10
    private var resultQuestions = ArrayList<RandomAdvice>()
    private var selectedIds = ArrayList<Int>()
    private var resultList = ResultListEntity()
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread.
     */
    private val handler = Handler()
    private val eventHandler = PpgErrorHandler(this)

    /**
     * Runs DelayedStartRunnable 3 s later on the main looper and keeps it in delayedStartTask.
     */
    private fun scheduleDelayedStart() {
        val task = DelayedStartRunnable(this)
        delayedStartTask = task
        Handler(Looper.getMainLooper()).postDelayed(task, 3_000L)
    }

    override fun onMeasureReset() {
    }

    private fun isMeasureStarted(): Boolean {
        return measureStartTime != null
    }


    /**
     * Starts from empty lists, then hands MeasureLoader.load separate success, error and finished
     * callbacks that each hold this activity.
     */
    private fun loadResultQuestions() {
        resultQuestions = ArrayList<RandomAdvice>()
        selectedIds = ArrayList<Int>()
        MeasureLoader(this).load(
            ResultLoadSuccess(this),
            ResultLoadError(this),
            ResultLoadFinished(this)
        )
    }

    /**
     * Order: release the camera measurer, forget the running measurement, empty the question
     * pager, return it to page 0, then stop any ad.
     */
    override fun onStop() {
        super.onStop()

        ppgMeasurer.release()
        measureStartTime = null
        // The released measurer is captured again on resume unless the measurement had ended.
        if (!measureFinished) captureRequested = false

        findViewById<NonSwipeViewPager>(ViewIds.ly_measure_question_pager).clearPages()
        fragmentAdapter = null

        findViewById<NonSwipeViewPager>(ViewIds.ly_measure_question_pager).currentItem = 0

        stopMeasuring()
    }

    /**
     * Releases the tracker that startMeasurement registered this activity with.
     */
    override fun onDestroy() {
        super.onDestroy()
        ActivityTracker.instance.release()
    }

    override fun onPause() {
        super.onPause()

        // The screen stays on only between onResume and onPause.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Called on every resume; captureRequested keeps repeated calls from starting capture
        // twice.
        startCapture()
    }

    /**
     * Leaving by the home key stops capture, logs stop/kill with the measurer info only if a
     * measurement was running, and always finishes the activity.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        ppgMeasurer.stopCapture()
        if (measureStartTime != null) {
            measureStartTime = null
            val extras = HashMap<String, Any?>()
            ppgMeasurer.info().data().forEach {
                // Each key is cast to String, so a non-String key would throw ClassCastException.
                extras[it.key as String] = it.value
            }
            // Written after the measurer data, so it replaces any nMeasure key coming from it.
            extras["nMeasure"] = measureCount
            Analytics.log(
                AnalyticsScreen.Measure,
                "stop",
                "kill",
                extras)
        }
        finish()
    }

    /**
     * Clears the three question lists before MeasureLoader.loadMain delivers results through its
     * success, error and finished callbacks.
     */
    private fun loadQuestions() {
        mainQuestions = ArrayList<SurveyItem>()
        subQuestions = ArrayList<SurveyItem>()
        questionPool = ArrayList<SurveyItem>()
        MeasureLoader(this).loadMain(
            QuestionLoadSuccess(this),
            QuestionLoadError(this),
            QuestionLoadFinished(this)
        )
    }

    /**
     * Back does nothing; the screen is left through the finish button, the history action or the
     * home key.
     */
    override fun onBackPressed() {
    }

    /**
     * Returns the screen to its pre-measurement state; the popup at alpha 1 makes onPpgEvent
     * ignore finger events.
     */
    private fun resetView() {
        measureStartTime = null
        findViewById<PPGView>(ViewIds.vg_ppgview).reset()
        val ppgView = findViewById<PPGView>(ViewIds.vg_ppgview)
        ppgView.setTapListeners(this)

        val popup = findViewById<RelativeLayout>(ViewIds.ly_measure_popup)
        popup.alpha = 1.0f

        val finishArea = findViewById<RelativeLayout>(ViewIds.ly_measure_finish_area)
        finishArea.visibility = View.GONE
        measureFinished = false
    }

    /**
     * Asks for one custom template ad; a loaded ad reaches AdLoadListener and a load failure
     * reaches AdFailListener.
     */
    private fun loadAd() {
        val successListener = AdLoadListener(this)
        val adProcessListener = NoopAdListener
        val failedImpl = AdFailListener(this)

        val adLoader = AdLoader.Builder(this, AppConfig.instance.adUnitId())
        adLoader.forCustomTemplateAd(
            AppConfig.instance.templateId(),
            AdLoaderAdapter(successListener),
            adProcessListener?.let { NativeAdListenerAdapter(it) }
        )
        adLoader.withAdListener(failedImpl)
        val androidAdLoader = adLoader.build()
        androidAdLoader.loadAd(buildAdRequest())
    }


    private fun buildAdRequest(): PublisherAdRequest {
        // Rounds the age up to a whole decade: 34 gives 3.4, ceil 4, so "40"; 30 stays "30".
        val ageGroup = (ceil(age.toDouble() / 10) * 10).toInt().toString()
        i.a.b.c("PlayedCreativesID list = ${UserPrefs.playedCreativeIds(this)}")
        val adRequest = PublisherAdRequest.Builder()
        // The when has no else branch, so it compiles only while Male and Female cover every
        // PpgGender value.
        adRequest.addCustomTargeting(
            "gender",
            when (gender) {
                PpgGender.Male -> "M"
                PpgGender.Female -> "F"
            }
        )
        // Sends the value stored in UserPrefs under the played creative ids as targeting.
        adRequest.addCustomTargeting("played_creatives", UserPrefs.playedCreativeIds(this))
        adRequest.addCustomTargeting("age_10", ageGroup)
        return adRequest.build()
    }

    /**
     * Until adReady is true, nothing starts and CaptureRetryRunnable is posted 1 s later, leaving
     * captureRequested false.
     */
    private fun startCapture() {
        if (!adReady) {
            Handler(Looper.getMainLooper()).postDelayed(
                CaptureRetryRunnable(this),
                1_000L
            )
            return
        }
        if (captureRequested) return
        captureRequested = true

        // Capture uses a default MeasureConfig; errors go to eventHandler and the graph and
        // preview views are passed in from the layout.
        val measureConfig = MeasureConfig()
        ppgMeasurer.startCapture(
            this,
            MeasureType.StressCheckTest,
            age,
            gender,
            findViewById<PPGView>(ViewIds.vg_ppgview),
            findViewById<TextureView>(ViewIds.txv_camera_preview),
            this,
            measureConfig,
            eventHandler
        )
    }

    /**
     * Registers with ActivityTracker, which onDestroy releases, then starts the measurer with the
     * saved access token and profile.
     */
    private fun startMeasurement() {
        val startCallback = PpgStartCallback(this)
        val errorCallback = PpgErrorCallback(this)

        ActivityTracker.instance.track(this)
        ppgMeasurer.start(
            UserPrefs.accessToken(this),
            gender,
            age,
            resultList.token()!!,
            startCallback,
            errorCallback
        )
    }

    override fun isMeasureFinished(): Boolean {
        return measureFinished
    }

    /**
     * Acts only while an ad is showing: stops the graph, stops the player if it is playing, and
     * drops a pending ad start.
     */
    private fun stopMeasuring() {
        if (adShowing) {
            findViewById<PPGView>(ViewIds.vg_ppgview).stop()
            if (adPlayer.nowPlaying) {
                if (adPlayer.mMediaPlayer.isPlaying) {
                    adPlayer.stop()
                }
            }
            i.a.b.c("close video Stop Measuring")
            adStartRunnable?.let { handler.removeCallbacks(it) }
        }
    }

    /**
     * undefined errors show nothing; a denied camera permission and every other error each log
     * cannot_open and build a non-cancelable dialog with its own message and OK handler.
     */
    private fun showMeasureError(error: PpgError) {
        val errorDialog: Dialog
        when (error.type()) {
            PpgErrorType.undefined -> {
                return
            }
            PpgErrorType.CameraPermissionDenied -> {
                Analytics.log(AnalyticsScreen.Measure, "cannot_open", error.type().toString(), null)
                val builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.measure_open_permission))
                builder.setPositiveButton(android.R.string.ok, PermissionOkListener(this))
                builder.setCancelable(false)
                errorDialog = builder.create()
                // No dialog is shown once the activity is finishing.
                if (isFinishing) return
            }
            else -> {
                Analytics.log(AnalyticsScreen.Measure, "cannot_open", error.type().toString(), null)
                val builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.measure_open_error))
                builder.setPositiveButton(android.R.string.ok, ErrorOkListener(this))
                builder.setCancelable(false)
                errorDialog = builder.create()
                if (isFinishing) return
            }
        }
        errorDialog.show()
    }

    /**
     * Reads the image and the video_url, click_url and creative_id fields of the template ad,
     * marks the ad as showing and loads the player; playback is posted 3 s later.
     */
    private fun showVideoAd(ad: NativeCustomTemplateAd) {
        val image = ad.getImage("image")
        bannerImage = image.drawable
        videoUrl = ad.getText("video_url").toString()
        i.a.b.c("video url = $videoUrl")
        val adClickUrl = ad.getText("click_url").toString()
        clickUrl = adClickUrl
        val adCreativeId = ad.getText("creative_id").toString()
        creativeId = adCreativeId
        adShowing = true

        //Display adVideo and banner image
        adPlayer.setListener(this).setAd(
            Uri.parse(videoUrl), bannerImage!!, Uri.parse(clickUrl)
        )
        i.a.b.a("movie data is clickUrl = $adClickUrl bannerImage = ${image.uri}")
        val startRunnable =
            AdStartRunnable(this, image, adClickUrl, adCreativeId, ad)
        adStartRunnable = startRunnable
        handler.postDelayed(startRunnable, 3_000L)
    }

    override fun onVideoStarted() {
        // Ignored once adShowing is false, for example after onHistoryRequested.
        if (!adShowing) return
        adPlayer.play()
        Analytics.log(
            AnalyticsScreen.VIDEO_ad, "play_start",
            AppConfig.instance.adUnitId(),
            mapOf(
                "creative_id" to (creativeId ?: ""),
                "measureUUID" to ppgMeasurer.uuid(),
                "play_start_at" to ppgMeasurer.duration(),
                "measure_progress" to ppgMeasurer.progress()
            )
        )
    }

    /**
     * Stops the graph when the ad video ends, as long as the ad still counts as showing.
     */
    override fun onVideoEnded() {
        if (adShowing) {
            findViewById<PPGView>(ViewIds.vg_ppgview).stop()
        }
        i.a.b.c("onPlayEnd adPlayer end")
    }

    /**
     * Logs both a close and a play_stop record with the same values for one stop.
     */
    override fun onVideoStopped(playPosition: Float, volumeChangeCount: Int) {
        if (adShowing) {
            adPlayer.stop()
            Analytics.log(
                AnalyticsScreen.VIDEO_ad, "close",
                AppConfig.instance.adUnitId(),
                mapOf(
                    "creative_id" to (creativeId ?: ""),
                    "measureUUID" to ppgMeasurer.uuid(),
                    "play_position" to playPosition,
                    "measure_progress" to ppgMeasurer.progress(),
                    "volume_change_count" to volumeChangeCount
                )
            )
            Analytics.log(
                AnalyticsScreen.VIDEO_ad, "play_stop",
                AppConfig.instance.adUnitId(),
                mapOf(
                    "creative_id" to (creativeId ?: ""),
                    "measureUUID" to ppgMeasurer.uuid(),
                    "play_position" to playPosition,
                    "measure_progress" to ppgMeasurer.progress(),
                    "volume_change_count" to volumeChangeCount
                )
            )
            i.a.b.c("onPlayStopped adPlayer stop")
        }
    }

    /**
     * Passes creativeId to UserPrefs.markCreativePlayed before logging play_completed.
     */
    override fun onVideoCompleted(playPosition: Float, volumeChangeCount: Int) {
        if (adShowing) {
            adPlayer.stop()
            i.a.b.c("mCreativeID is = $creativeId")
            UserPrefs.markCreativePlayed(applicationContext, creativeId)
            Analytics.log(
                AnalyticsScreen.VIDEO_ad, "play_completed",
                AppConfig.instance.adUnitId(),
                mapOf(
                    "creative_id" to (creativeId ?: ""),
                    "measureUUID" to ppgMeasurer.uuid(),
                    "play_position" to playPosition,
                    "measure_progress" to ppgMeasurer.progress(),
                    "volume_change_count" to volumeChangeCount
                )
            )
        }
    }

    /**
     * Logged whether or not adShowing is set; the exception itself is not recorded.
     */
    override fun onVideoPlayError(e: Exception) {
        Analytics.log(
            AnalyticsScreen.VIDEO_ad, "play_error",
            AppConfig.instance.adUnitId(),
            mapOf(
                "creative_id" to (creativeId ?: ""),
                "measureUUID" to ppgMeasurer.uuid()
            )
        )
    }

    /**
     * Stores the heart rate, its array and the answers in resultList, logs success with merged
     * measurement data, shows the finish area and vibrates.
     */
    override fun onMeasureSuccess(
        hr: Float, hrArray: String, measureInfo: PpgMeasureInfo, additionalData: HashMap<Any, Any>
    ) {
        measureStartTime = null

        resultList.setValue(hr)
        resultList.setHrArray(hrArray)
        resultList.setAnswers(answerItems)
        val extras = HashMap<String, Any?>()
        measureInfo.data().forEach {
            extras[it.key as String] = it.value
        }
        // Written after measureInfo, so on a key clash the additional data wins, and nMeasure
        // below wins over both.
        additionalData.forEach {
            extras[it.key as String] = it.value
        }

        extras["nMeasure"] = measureCount
        Analytics.log(
            AnalyticsScreen.Measure, "success", "",
            extras
        )
        findViewById<RelativeLayout>(ViewIds.ly_measure_finish_area).visibility = View.VISIBLE
        measureFinished = true

        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // For vibrate(long[], -1) the pattern alternates off and on starting with a delay: 200
        // off, 200 on, 200 off, 200 on gives two pulses, and -1 plays it once.
        val pattern = LongArray(4)
        pattern.fill(200)
        vibrator.vibrate(pattern, -1)
    }

    /**
     * Stops capture and logs fail with the failure type before picking the texts to show.
     */
    override fun onMeasureFailed(reason: PpgFailure) {
        ppgMeasurer.stopCapture()
        measureStartTime = null
        val extras = HashMap<String, Any?>()
        reason.extras().forEach {
            extras[it.key as String] = it.value
        }
        // Measurer info overwrites the failure extras on a key clash.
        reason.info().data().forEach {
            extras[it.key as String] = it.value
        }
        extras["nMeasure"] = measureCount
        Analytics.log(
            AnalyticsScreen.Measure, "fail", reason.type().toString(),
            extras)
        // A popup at alpha 0 picks measure_failed with the short alert; any other alpha picks the
        // restart instruction with the long alert.
        val message = getString(
            if (findViewById<RelativeLayout>(ViewIds.ly_measure_popup).alpha == 0.0f) {
                R.string.measure_failed
            } else {
                R.string.measure_instruction_restart
            }
        )
        val alert = getString(
            if (findViewById<RelativeLayout>(ViewIds.ly_measure_popup).alpha == 0.0f) {
                R.string.measure_alert_restart_short
            } else {
                R.string.measure_alert_restart
            }
        )
        // runOnUiThread runs the runnable on the main thread, directly when already on it.
        runOnUiThread(ShowFailureRunnable(this, message, alert))
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // A single 300 ms vibration, unlike the two-pulse pattern on success.
        vibrator.vibrate(300)
    }

    /**
     * While the popup is fully opaque, finger events are dropped; otherwise their runnables go to
     * the graph view's queue.
     */
    override fun onPpgEvent(event: PpgEvent) {
        when (event.type()) {
            PpgEventType.CameraDriverFingerDisappeared -> {
                if (findViewById<RelativeLayout>(ViewIds.ly_measure_popup).alpha == 1.0f) return
                findViewById<PPGView>(ViewIds.vg_ppgview).post(
                    FingerDisappearedRunnable(this)
                )
            }
            PpgEventType.CameraDriverFingerRestored -> {
                if (findViewById<RelativeLayout>(ViewIds.ly_measure_popup).alpha == 1.0f) return
                findViewById<PPGView>(ViewIds.vg_ppgview).post(
                    FingerRestoredRunnable(this)
                )
            }
            // The calibration runnable is posted on every event, but the log is written only the
            // first time and the generic log below is skipped.
            PpgEventType.CameraDriverCalibrationCompleted -> {
                Handler(Looper.getMainLooper()).post(
                    CalibrationDoneRunnable(this)
                )
                if (!calibrationDone) {
                    calibrationDone = true
                    Analytics.log(AnalyticsScreen.Measure, "calibration_complete", "", null)
                }
                return
            }
            PpgEventType.TrendFingerDisappeared -> {
                if (findViewById<RelativeLayout>(ViewIds.ly_measure_popup).alpha == 1.0f) return
                findViewById<PPGView>(ViewIds.vg_ppgview).post(
                    TrendFingerDisappearedRunnable(this)
                )
            }
            PpgEventType.StressMonitorFingerDisappeared -> {
                if (findViewById<RelativeLayout>(ViewIds.ly_measure_popup).alpha == 1.0f) return
                findViewById<PPGView>(ViewIds.vg_ppgview).post(
                    StressMonitorFingerDisappearedRunnable(this)
                )
            }
            // Logged only for the first pulse; this type never reaches the generic log.
            PpgEventType.StressMonitorDetectedFirstPulse -> {
                if (!firstPulseSeen) {
                    firstPulseSeen = true
                    Analytics.log(AnalyticsScreen.Measure, "first_pulse", "", null)
                }
                return
            }
            else -> {}
        }

        // Every other type, including finger events not dropped above, is logged as retry or event
        // with its type as label; info data overwrites event extras on a clash.
        val extras = HashMap<String, Any?>()
        event.extras().forEach {
            extras[it.key as String] = it.value
        }
        event.info().data().forEach {
            extras[it.key as String] = it.value
        }
        extras["nMeasure"] = measureCount
        Analytics.log(
            AnalyticsScreen.Measure,
            if (event.retry()) {
                "retry"
            } else {
                "event"
            },
            event.type().toString(), extras
        )
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * Both close routes finish this activity; the history route also stops the ad and the measurer
     * first.
     */
    override fun onFinishRequested() {
        finish()
    }

    override fun onHistoryRequested() {
        val intent = Intent(applicationContext, HistoryActivity::class.java)
        stopMeasuring()
        // Cleared before release so late video callbacks are ignored.
        adShowing = false
        ppgMeasurer.release()
        startActivity(intent)
        finish()
    }

    /**
     * Records the answer, logs timing, then moves the pager forward past questions whose condition
     * the answers so far do not meet.
     */
    override fun onAnswerSelected(
        questionId: Int,
        answerId: Int,
        selectBody: String,
        questionIndex: Int,
        points: Int,
        expiredAt: String
    ) {
        // The label is the pool question's label, an underscore and selectBody; a null label
        // throws.
        answerLabels.add(questionPool[questionIndex - 1].label()!! + "_" + selectBody)
        answerIds.add(answerId)
        val answerItem = AnswerItem()
        answerItem.setPoints(points)
        answerItem.setAnswerId(answerId)
        answerItem.setExpiredAt(expiredAt)
        answerItems.add(answerItem)

        val extras = HashMap<String, Any>()
        extras["duration"] = ppgMeasurer.duration()
        extras["progress"] = ppgMeasurer.progress()

        if (startQuestionId == questionId) {
            Analytics.log(AnalyticsScreen.Measure, "answer_start", "", extras)
        }
        if (endQuestionId == questionId) {
            Analytics.log(AnalyticsScreen.Measure, "answer_end", "", extras)
        }
        // Seconds since the previous answer: 2500 ms gives 2.5; the first answer has no
        // thinking_time.
        lastAnswerTime?.let { thinkingStart ->
            extras["thinking_time"] = (SystemClock.uptimeMillis() - thinkingStart) * 0.001f
        }
        Analytics.log(AnalyticsScreen.Measure, "answer", "q_$questionId", extras)
        lastAnswerTime = SystemClock.uptimeMillis()

        var sourceList: ArrayList<SurveyItem>? = null
        var sourceIndex: Int? = null
        // Searches the main list, then the sub list; the loops do not break, so a later match
        // replaces an earlier one.
        for (questions in arrayOf(mainQuestions, subQuestions)) {
            for (question in questions) {
                if (questionId == question.questionId()) {
                    sourceIndex = questions.indexOf(question)
                    sourceList = questions
                }
            }
        }

        val list = sourceList
        val index = sourceIndex
        // Skip the following questions until one whose condition matches the answers given so far
        val jump: Int = if (list == null || index == null) {
            0
        } else if (index == list.size - 1) {
            1
        } else run findNextVisible@{
            for (nextIndex in index + 1..list.size - 1) {
                val nextQuestion = list[nextIndex]
                try {
                    if (QuestionFilter().matches(answerIds, nextQuestion.condition())) {
                        return@findNextVisible nextIndex - index
                    }
                    // A skipped end question logs answer_end and moves one past it: from index 2,
                    // end at 3, moves 2.
                    if (nextQuestion.questionId() == endQuestionId) {
                        Analytics.log(AnalyticsScreen.Measure, "answer_end", "", extras)
                        return@findNextVisible nextIndex - index + 1
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

            }
            // No following question matches: all of them are skipped.
            list.size - index
        }
        findViewById<NonSwipeViewPager>(ViewIds.ly_measure_question_pager).currentItem += jump
    }

    /**
     * Acts only while a measurement is running and nowQuestion is true: advances one page, then
     * asks the adapter for the item after the new page and calls prepare on it when it is a
     * QuestionFragment.
     */
    override fun onNextQuestion(questionIndex: Int, nowQuestion: Boolean) {
        i.a.b.c("nextRandomMame check nowPosition = $questionIndex")
        if (isMeasureStarted() && nowQuestion) {
            i.a.b.c("nextRandomMame next")
            val pager = findViewById<NonSwipeViewPager>(ViewIds.ly_measure_question_pager)
            pager.currentItem = pager.currentItem + 1
            val fragment: Fragment? = fragmentAdapter?.instantiateItem(pager, pager.currentItem + 1)
            (fragment as? QuestionFragment)?.prepare()
        }
    }

    override fun onPageSelected(position: Int) {
        i.a.b.a("pageSelected position=$position")

        // Positions not in pageIndices schedule nothing; listed ones post
        // QuestionAutoAdvanceRunnable 5 s later.
        if (pageIndices.indexOf(position) < 0) return
        Handler(Looper.getMainLooper()).postDelayed(QuestionAutoAdvanceRunnable(this), 5_000L)
    }





    /**
     * Must run before onResume: it creates adPlayer, which stopMeasuring and the video callbacks
     * use, and decides adReady.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measure)
        findViewById<PPGView>(ViewIds.vg_ppgview).setTintColor(colorOf(R.color.brand_color))

        ppgMeasurer.setBaseUrl(KohadaAPI.baseUrl)

        // measureCount comes from the stored pages, age from ColorResolver.resolveAge with the
        // saved age.
        measureCount = MeasureLoader(this).pages().size
        age = ColorResolver.resolveAge(this, UserPrefs.age(this))
        // Only a saved value equal to UserGender.MALE switches gender; anything else keeps Female.
        if (UserPrefs.gender(this) == UserGender.MALE.toString()) {
            gender = PpgGender.Male
        }

        val intent = getIntent()
        val extras = intent.extras
        // Missing extras or a missing or wrong-type result entity throws, so callers must pass a
        // ResultListEntity under this key.
        resultList =
            extras!!.getSerializable(IntentExtra.RESULTLIST.key) as ResultListEntity

        answerLabels = ArrayList()
        answerItems = ArrayList()

        findViewById<Button>(ViewIds.bt_finish_measure)
            .setOnClickListener(FinishClickListener(this))

        loadQuestions()

        adPlayer = VideoAdPlayerView(this)
        // An ad is requested only when both permission checks pass.
        if (PermissionHelper.isAllowed(this) && BaseActivity.isGranted()) {
            loadAd()
        } else {
            // No ad is loaded, so capture need not wait for one.
            adReady = true
        }

        val txvCameraCapture =
            findViewById<TextureView>(ViewIds.txv_camera_preview)
        // The preview's surface events go to CameraSurfaceListener, set after everything it may
        // reach is ready.
        txvCameraCapture.setSurfaceTextureListener(CameraSurfaceListener(this))

    }


    /**
     * Serializable holder for an ad banner's image URI, click URL and creative id.
     */
    class AdBanner(
        val imageUri: String,
        val clickUrl: String,
        val creativeId: String
    ) :
        Serializable
}
