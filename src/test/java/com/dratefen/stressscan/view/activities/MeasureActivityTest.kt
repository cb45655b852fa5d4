/*
 * Runs the measure screen with HostCamera started before each test and a local server, and moves
 * time by advancing the main looper's clock. Setup signs in, sets the prepare flag and grants the
 * camera; teardown stops the camera and dismisses any progress dialog left open. The tests follow
 * the data from the entry form through the posted result, its Realm copy and the result screen's
 * extras. They also cover failure and retry, leaving and returning, recreation, and a
 * remote-config video ad under a Japanese locale.
 */
package com.dratefen.stressscan.view.activities

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.ComProgressDialog
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.ResultListEntityDB
import com.dratefen.stressscan.model.entity.ResultListEntity
import com.dratefen.stressscan.model.enumerate.BaseSetting.IntentExtraName
import com.dratefen.stressscan.view.widgets.VideoAdPlayerView
import com.google.android.gms.ads.AdLog
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.util.DataSource
import stub.host.HostCamera
import java.net.URLEncoder
import java.time.Duration
import java.time.LocalDate
import java.time.Period

/** Measuring (J14) with its questionnaire (J15), guide (J17) and video ad (J16), and the checks on the way: the camera fed, the server stand-in up. */
class MeasureActivityTest : AppTest() {
    /**
     * Kept from setup so results can be fetched, and the level recalculated, for the same user.
     */
    private lateinit var token: String

    @Before
    fun camera() {
        token = signIn()
        SharedPreferencesUtil.setPrepareFlg(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        HostCamera.start(72)
    }

    @After
    fun stopCamera() {
        HostCamera.stop()
        ComProgressDialog.dismissDialog()
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due within that many
     * seconds.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Lets the screen find its camera preview and waits until the camera opened and measuring started. */
    private fun start(measure: MeasureActivity) {
        advance(1)
        waitFor { measure.startedAt != null }
    }

    /** Taps finish and waits for the screen the app opens next. */
    private fun finish(measure: MeasureActivity): Intent {
        assertEquals(View.VISIBLE, measure.findViewById<View>(R.id.ly_measure_finish_area).visibility)
        measure.findViewById<View>(R.id.bt_finish_measure).performClick()
        var next: Intent? = null
        // nextStartedActivity removes the intent from the queue, so it is captured inside the wait
        // rather than read a second time.
        waitFor { shadowOf(measure).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    private fun results() = JSONArray(call("GET", "/api/v1/stress_results/", token = token))

    @Test
    fun theKartesEntryIsMeasuredStoredWithTheServersLevelAndShownOnTheResultScreen() {
        val measure = openMeasure {
            // The assertion below expects progress 3 to be posted as level 4, and progress 12 as
            // 360 sleep minutes (30 per step).
            findViewById<SeekBar>(R.id.wd_karte_stress_seek).progress = 3
            findViewById<SeekBar>(R.id.wd_karte_sleep_seek).progress = 12
            findViewById<View>(R.id.iv_pose_lie).performClick()
        }
        start(measure)
        // Sixty seconds of measuring bring up the finish area, which finish() asserts is visible.
        advance(60)
        val result = finish(measure)

        val posted = results().getJSONObject(0)
        val info = posted.getJSONObject("measure_info")
        assertEquals(listOf("ly", 4, 360), listOf(info["posture"], info["subjective_stress_level"], info["sleep_minutes"]))
        // The age is counted in whole years from a 1990-04-05 birth date to today.
        val age = Period.between(LocalDate.of(1990, 4, 5), LocalDate.now()).years
        // Recomputes the level by posting the same age and the URL-encoded heart-rate array to the
        // calculation endpoint; the posted level must match.
        val level = JSONObject(call("POST", "/api/v1/calc_stress_level/", token = token, form = "age=$age&hr_array="
                + URLEncoder.encode(posted.getString("hr_array"), "UTF-8"))).getInt("stress_level")
        assertEquals(level, posted.getInt("stress_level"))
        val stored = RealmWrapper(app).realm.where(ResultListEntityDB::class.java).findAll().single()
        // Exactly one Realm row must exist, holding the server's id and level.
        assertEquals(listOf(posted.getInt("id"), level), listOf(stored.id, stored.stressLevel))

        assertEquals(ResultGlobalActivity::class.java.name, result.component!!.className)
        val shown = result.getSerializableExtra(IntentExtraName.RESULTLIST.intentName) as ResultListEntity
        assertEquals(listOf(posted.getInt("id"), level, "ly"), listOf(shown.id, shown.stressLevel, shown.measureInfo!!.posture))
        assertEquals(age, result.getIntExtra(IntentExtraName.TARGETINGAGE.intentName, 0))
        assertEquals("M", result.getStringExtra(IntentExtraName.TARGETINGGENDER.intentName))
        assertTrue(measure.isFinishing)
    }

    /** Answers the first question, which the pager must show, with the given choice. */
    private fun answer(measure: MeasureActivity, choice: Int) {
        val pager = measure.findViewById<ViewPager>(R.id.ly_measure_question_pager)
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so this
        // finds the page now showing.
        val page = measure.supportFragmentManager.findFragmentByTag("android:switcher:${pager.id}:${pager.currentItem}")!!.view!!
        assertEquals("How tense do you feel right now?", page.findViewById<TextView>(R.id.tv_measure_question_title).text.toString())
        page.findViewById<View>(choice).performClick()
        assertEquals(2, pager.currentItem)
    }

    @Test
    fun anAnswerChosenOnThePagerTravelsWithTheResult() {
        val measure = openMeasure()
        start(measure)
        // The question is answered 20 seconds in, and 40 more seconds complete the 60-second run.
        advance(20)
        answer(measure, R.id.ly_measure_question_2)
        advance(40)
        finish(measure)

        val answer = results().getJSONObject(0).getJSONArray("survey_answers").getJSONObject(0)
        // Choice ly_measure_question_2 on survey item 1 is posted as choice 102.
        assertEquals(listOf(1, 102), listOf(answer["survey_item"], answer["survey_item_choice"]))
    }

    @Test
    fun theGuideIconOpensTheGuideWhoseButtonsContactAndGoBack() {
        val measure = openMeasure()
        // The guide icon belongs to the ppglib layout, so its id comes from that library's R
        // class.
        measure.findViewById<View>(com.dratefen.ppglib.R.id.ly_goto_guide).performClick()
        // The guide is built from the very intent the measure screen started, so it receives the
        // same extras.
        val guide = Robolectric.buildActivity(MeasureGuideActivity::class.java, shadowOf(measure).nextStartedActivity).setup().get()
        guide.findViewById<View>(R.id.bt_contact_action).performClick()
        assertEquals(Intent.ACTION_SEND, (shadowOf(guide).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        guide.findViewById<View>(R.id.bt_close_guide).performClick()
        assertTrue(guide.isFinishing)
    }

    @Test
    fun withoutTheCameraPermissionItsMessageShowsAndOkClosesTheScreen() {
        val measure = openMeasure()
        // The permission is denied only after the screen opened; the next second lets the screen's
        // own check find it missing.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        advance(1)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.measure_open_permission), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { measure.isFinishing }
    }

    @Test
    fun aFingerOffShowsItsMessageThenTheFailedDialogWhoseRetryMeasuresAgain() {
        val measure = openMeasure()
        start(measure)
        advance(10)
        HostCamera.fingerOn = false
        // The finger is lifted 10 seconds in; 6 seconds later the custom toast must show the
        // finger-gone message.
        advance(6)
        assertEquals(app.getString(R.string.measure_information_fingerdisappear),
                measure.findViewById<TextView>(com.dratefen.ppglib.R.id.tv_custom_toast).text.toString())
        // Another 15 seconds without a finger, 21 in all, bring the failed dialog, whose negative
        // button is the short restart.
        advance(15)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.measure_failed), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(app.getString(R.string.measure_alert_restart_short), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        HostCamera.fingerOn = true
        // The finger is back before the retry, so the second run can reach a full 60 seconds and
        // post exactly one result.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor { measure.startedAt != null }
        advance(60)
        finish(measure)
        assertEquals(1, results().length())
    }

    @Test
    fun backFromTheGuideThatAFailedMeasurementOffersItMeasuresAgainWithItsQuestionsAskedAnew() {
        val measure = openMeasure()
        start(measure)
        advance(20)
        answer(measure, R.id.ly_measure_question_1)
        HostCamera.fingerOn = false
        advance(21)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MeasureGuideActivity::class.java.name, nextScreen(measure))
        // Stopping and restarting the screen plays leaving for the guide and coming back.
        measureScreen.pause().stop()
        advance(10)
        HostCamera.fingerOn = true
        measureScreen.restart().resume()
        waitFor { measure.startedAt != null }
        // On return the pager is back at its first page; the earlier answer is dropped, so only
        // the new one is posted.
        assertEquals(0, measure.findViewById<ViewPager>(R.id.ly_measure_question_pager).currentItem)
        advance(20)
        answer(measure, R.id.ly_measure_question_2)
        advance(40)
        finish(measure)
        val answers = results().getJSONObject(0).getJSONArray("survey_answers")
        assertEquals(listOf(1, 1, 102), listOf(answers.length(), answers.getJSONObject(0)["survey_item"], answers.getJSONObject(0)["survey_item_choice"]))
    }

    @Test
    fun aFailedCalculationShowsItsDialog() {
        val measure = openMeasure()
        start(measure)
        advance(60)
        // With the server stopped before finish, the calculation request fails and nothing is
        // stored.
        server.stop()
        measure.findViewById<View>(R.id.bt_finish_measure).performClick()
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text ==
                app.getString(R.string.measure_instruction_poststress_faild) }
        assertEquals(0, RealmWrapper(app).realm.where(ResultListEntityDB::class.java).findAll().size)
    }

    @Test
    fun aFailedPostClosesTheProgressKeepsTheScreenAndSaysSo() {
        val measure = openMeasure()
        start(measure)
        advance(60)
        // Each background task runs and the server is then stopped, so the first request succeeds
        // and any later one fails.
        ShadowPausedAsyncTask.overrideExecutor { it.run(); server.stop() }
        measure.findViewById<View>(R.id.bt_finish_measure).performClick()
        // Captured right after the tap, so the wait can watch this progress dialog close.
        val progress = ShadowDialog.getLatestDialog()
        waitFor { !progress.isShowing }
        assertEquals(listOf(0, false), listOf(RealmWrapper(app).realm.where(ResultListEntityDB::class.java).findAll().size, measure.isFinishing))
        assertEquals(app.getString(R.string.measure_instruction_poststress_faild), dialogMessage())
    }

    @Test
    fun aQuestionShownAgainOnceTheScreenHasTurnedTakesItsAnswer() {
        start(openMeasure())
        advance(20)
        // recreate() rebuilds the activity; the test waits until the new instance's
        // mRandomMameList is filled before measuring again.
        val measure = measureScreen.recreate().get()
        waitFor { measure.mRandomMameList.isNotEmpty() }
        start(measure)
        advance(20)
        answer(measure, R.id.ly_measure_question_2)
    }

    /** In ja_JP with the video ad turned on as the remote side would, opens the measure screen and runs [test]. */
    private fun withVideoAd(video: ShadowMediaPlayer.MediaInfo, test: () -> Unit) {
        val config = FirebaseRemoteConfig.getInstance()
        // What the remote side would give: the stand-in keeps the values in its defaults.
        ReflectionHelpers.getField<MutableMap<String, String>>(config, "defaults")[BaseActivity.KEY_FIRE_BASE_MOVIE] = "1"
        // ShadowMediaPlayer serves the given MediaInfo for this data source, so no file has to
        // exist.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:///data/local/tmp/placeholder-ad-video-not-present.mp4"), video)
        // Clearing the log leaves only this test's ad requests for the targeting check.
        AdLog.clear()
        try {
            test()
        } finally {
            config.setDefaults(R.xml.remote_config_defaults)
        }
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    fun inJapanAVideoAdWhosePlayerFailsReportsTheErrorNotAnEndAndShowsItsBanner() = withVideoAd(
            ShadowMediaPlayer.MediaInfo(15000, 0).apply { scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) }) {
        // Counts events logged so far, so only those from this test are compared.
        val events = FirebaseAnalytics.getInstance(app).loggedEvents.size
        val measure = openMeasure()
        start(measure)
        // By 18 seconds the player sits in the ad area and is playing; 3 more seconds carry it
        // past its 2-second error.
        advance(18)
        val player = measure.findViewById<ViewGroup>(com.dratefen.ppglib.R.id.ly_ad_area).getChildAt(0) as VideoAdPlayerView
        assertTrue(player.mMediaPlayer.isPlaying)
        advance(3)
        val logged = FirebaseAnalytics.getInstance(app).loggedEvents.drop(events).map { it.first }
        assertEquals(listOf(true, false), listOf("video_ad_play_error" in logged, "video_ad_play_completed" in logged))
        assertEquals(listOf(View.VISIBLE, emptyList<String>()), listOf(player.getChildAt(0).visibility, SharedPreferencesUtil.getPlayedCreativesID(app)))
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    fun inJapanWithTheFlagOnTheVideoAdPlaysPastItsProgressPointAndItsBannerOpensOnlyAfterMeasuring() =
            withVideoAd(ShadowMediaPlayer.MediaInfo(15000, 0)) {
        val measure = openMeasure()
        val age = Period.between(LocalDate.of(1990, 4, 5), LocalDate.now()).years
        // Age is rounded up to a multiple of ten: 35 gives (35 + 9) / 10 * 10 = 40, while 30 stays
        // 30.
        assertEquals(mapOf("gender" to "M", "played_creatives" to emptyList<String>(), "age_10" to ((age + 9) / 10 * 10).toString()),
                AdLog.requests().single { it.adUnitId == "/stressscan/video" }.targeting)
        val adArea = measure.findViewById<ViewGroup>(com.dratefen.ppglib.R.id.ly_ad_area)
        start(measure)
        advance(12)
        // At 12 seconds no player has been added yet; by 18 one is playing.
        assertEquals(0, adArea.childCount)
        advance(6)
        val player = adArea.getChildAt(0) as VideoAdPlayerView
        assertTrue(player.mMediaPlayer.isPlaying)
        // 16 more seconds run past the 15-second clip, so the banner shows and the creative id is
        // recorded as played.
        advance(16)
        val banner = player.getChildAt(0)
        assertEquals(listOf(View.VISIBLE, listOf("placeholder_video_1")), listOf(banner.visibility, SharedPreferencesUtil.getPlayedCreativesID(app)))
        banner.performClick()
        // While measuring, tapping the banner opens nothing.
        assertNull(shadowOf(measure).nextStartedActivity)
        // 30 more seconds end the measuring run; only after that does the banner open its link.
        advance(30)
        assertEquals(View.VISIBLE, measure.findViewById<View>(R.id.ly_measure_finish_area).visibility)
        banner.performClick()
        assertEquals("https://ads.example/placeholder-video-banner", shadowOf(measure).nextStartedActivity.dataString)
    }
}
