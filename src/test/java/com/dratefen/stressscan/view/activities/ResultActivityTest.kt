/*
 * Exercises the Japanese result screen that a measurement opens. Each test signs in and clears
 * AdLog, calls measure() for the intent that opens the screen, and reads the posted record from
 * the server to compare with what is shown. Ad responses come from the fill file named by the
 * stub.ads.file property. serve and nativeAd write a changed copy to a temp file and point the
 * property at it, and the @After method clears the property so later tests get the default fill
 * again. AdLog collects the requests, clicks and impressions the ad code makes.
 */
package com.dratefen.stressscan.view.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.entity.ResultListEntity
import com.dratefen.stressscan.model.enumerate.BaseSetting.IntentExtraName
import com.dratefen.stressscan.view.widgets.ObservableScrollView
import com.google.android.gms.ads.AdLog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.LocalDate
import java.time.Period

/** The ja_JP result screen (J18) with its ads and the explanation it opens (J19), opened by a measurement. */
@Config(qualifiers = "ja-rJP")
class ResultActivityTest : AppTest() {
    /**
     * Set by login before every test; record() uses it to read the user's results.
     */
    private lateinit var token: String

    @Before
    fun login() {
        token = signIn()
        // Clearing the log keeps earlier tests' entries out of the lists that the assertions
        // compare exactly.
        AdLog.clear()
    }

    @After
    fun fill() {
        System.clearProperty("stub.ads.file")
    }

    /** The screen the measurement opens, in Japan this one. */
    private fun open(): Activity {
        val result = measure()
        // The measurement's intent must name this screen, which the ja-rJP qualifier on the class
        // leads to.
        assertEquals(ResultActivity::class.java.name, result.component!!.className)
        val screen = Robolectric.buildActivity(ResultActivity::class.java, result).setup().get()
        // Idling lets the posted ad loads and view updates finish before the test reads any text.
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    /**
     * Takes the first result the server lists for this user, which the tests treat as the one the
     * measurement just posted.
     */
    private fun record() = JSONArray(call("GET", "/api/v1/stress_results/", token = token)).getJSONObject(0)

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Has the ad stand-in serve [fill] in place of its file. */
    private fun serve(fill: String) = System.setProperty("stub.ads.file",
            File.createTempFile("ad-fill", ".json").apply { deleteOnExit(); writeText(fill) }.path)

    /** Serves the fill file with the native ad's text assets changed by [change]. */
    private fun nativeAd(change: JSONObject.() -> Unit) {
        // Starts from the default fill so that only the changed text assets differ.
        val fill = JSONObject(File("stubs/lib/ad-fill.json").readText())
        // The change block runs with the native ad's text object as its receiver, so its put and
        // remove calls edit those assets directly.
        fill.getJSONObject("/stressscan/native").getJSONObject("native_template").getJSONObject("text").change()
        serve(fill.toString())
    }

    @Test
    fun theLevelRateAndAdsShowAndSaveOpensTheEditScreenWhoseReturnedRecordIsEditedNext() {
        val screen = open()
        val posted = record()
        val level = posted.getInt("stress_level")
        assertEquals(level.toString(), text(screen, R.id.result_dispstress_level))
        assertEquals(Math.round(posted.getDouble("average_heart_rate")).toString(), text(screen, R.id.result_aveheart_rate))
        assertEquals("Placeholder advice text: take a short walk and a few slow breaths.", text(screen, R.id.tv_advice_body))
        assertEquals("Placeholder sponsor", text(screen, R.id.tv_advice_sponsor))
        assertEquals(listOf("Placeholder headline", "ストレス指数" + level + "のあなたに", "Open the placeholder page"),
                listOf(text(screen, R.id.tv_nativead_headline), text(screen, R.id.tv_nativead_ballon), text(screen, R.id.bt_nativead_main)))
        // Dropping the interstitial request leaves the advice and native requests, in that order,
        // for destructuring.
        val (advice, native) = AdLog.requests().filter { it.adUnitId != "/stressscan/interstitial" }
        val age = Period.between(LocalDate.of(1990, 4, 5), LocalDate.now()).years
        // Level and age are rounded up to the next multiple of ten: a level of 43 gives (43 + 9) /
        // 10 * 10 = 50, while an exact 40 stays 40. The age assumes the signed-in birth date
        // 1990-04-05.
        assertEquals(mapOf("gender" to "M", "stress_level_10" to ((level + 9) / 10 * 10).toString(),
                "age_10" to ((age + 9) / 10 * 10).toString(), "questions" to emptyList<String>(), "induction_targeting" to null),
                advice.targeting)
        // Only the native request carries an induction_targeting value, placeholder_feed; the
        // advice request leaves it null.
        assertEquals(listOf("/stressscan/native", "placeholder_feed"), listOf(native.adUnitId, native.targeting["induction_targeting"]))

        screen.findViewById<View>(R.id.bt_result_save_button).performClick()
        // The first save opens the edit screen as a result (RESULTFLG true) and not in edit mode
        // (EDITFLG false).
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(listOf(MeasureEditActivity::class.java.name, false, true), listOf(started.intent.component!!.className,
                started.intent.getBooleanExtra(IntentExtraName.EDITFLG.intentName, true), started.intent.getBooleanExtra(IntentExtraName.RESULTFLG.intentName, false)))
        val edit = Robolectric.buildActivity(MeasureEditActivity::class.java, started.intent).setup().get()
        // The edit screen sets its views up once its tags have come.
        waitFor { edit.findViewById<GridView>(R.id.ly_measure_edit_tag).adapter != null }
        // Choosing the lying pose changes the record, and the toolbar's single image button then
        // closes the edit screen with its result.
        edit.findViewById<View>(R.id.iv_pose_lie).performClick()
        val toolbar = edit.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }.performClick()
        // Passing the edit screen's result back makes the next save open the edited record:
        // EDITFLG is now true and the RESULTLIST extra holds posture ly.
        shadowOf(screen).receiveResult(started.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        screen.findViewById<View>(R.id.bt_result_save_button).performClick()
        val again = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(listOf(true, "ly"), listOf(again.getBooleanExtra(IntentExtraName.EDITFLG.intentName, false),
                (again.getSerializableExtra(IntentExtraName.RESULTLIST.intentName) as ResultListEntity).measureInfo!!.posture))
    }

    @Test
    fun shareSendsLineTheScreenshotThroughTheFileProviderAndFacebookTheText() {
        // Both apps are installed before the screen opens so that they appear in the share list;
        // the test expects LINE at row 0 and Facebook at row 1.
        installShareApp("com.facebook.katana")
        installShareApp("jp.naver.line.android")
        val screen = open()
        screen.findViewById<View>(R.id.result_share_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val apps = screen.findViewById<RecyclerView>(R.id.lv_result_listview)
        apps.getChildAt(0).findViewById<View>(R.id.iv_result_share_icon).performClick()
        val line = shadowOf(screen).nextStartedActivity
        val image = line.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // LINE receives only the JPEG screenshot, with no text.
        assertEquals(listOf("jp.naver.line.android", "image/jpeg", null), listOf(line.`package`, line.type, line.getStringExtra(Intent.EXTRA_TEXT)))
        assertEquals("content://com.dratefen.stressscan.fileprovider/share/stressscan_result.jpeg", image.toString())
        // The screenshot is written to the cache directory, which the file provider exposes under
        // its share path.
        assertTrue(File(app.cacheDir, "stressscan_result.jpeg").length() > 0)
        apps.getChildAt(1).findViewById<View>(R.id.iv_result_share_icon).performClick()
        val facebook = shadowOf(screen).nextStartedActivity
        // Facebook receives only the share text, formatted with the stress level, and no stream.
        assertEquals(listOf("com.facebook.katana", "text/plain", app.getString(R.string.result_share_text, record().getInt("stress_level")), null),
                listOf(facebook.`package`, facebook.type, facebook.getStringExtra(Intent.EXTRA_TEXT), facebook.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)))
    }

    @Test
    fun theAboutLinkOpensTheExplanationWhoseCloseGoesBack() {
        val screen = open()
        screen.findViewById<View>(R.id.tv_result_about).performClick()
        val about = Robolectric.buildActivity(ResultAboutActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        assertEquals(app.getString(R.string.result_about_title), about.findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(text(about, R.id.tv_result_about_description_5).isNotEmpty())
        val toolbar = about.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }.performClick()
        assertTrue(about.isFinishing)
    }

    @Test
    fun theNativeAdsButtonsRecordTheirClickAndOpenPageAndDialerAndScrollingRecordsBothImpressions() {
        val screen = open()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.iv_nativead_ispr).visibility)
        screen.findViewById<View>(R.id.bt_nativead_main).performClick()
        // Intents are compared through their URI form because Intent has no value equality.
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("https://ads.example/placeholder-native")).toUri(0), shadowOf(screen).nextStartedActivity.toUri(0))
        screen.findViewById<View>(R.id.bt_nativead_sub).performClick()
        assertEquals(Intent(Intent.ACTION_DIAL, Uri.parse("tel:0000000000")).toUri(0), shadowOf(screen).nextStartedActivity.toUri(0))
        // Each button click is logged under the asset name of its button.
        assertEquals(listOf("button_1_text", "button_2_text"), AdLog.clicks().map { it.assetName })

        // No impression is logged until the ads are scrolled into view.
        assertEquals(0, AdLog.impressions().size)
        val scroll = screen.findViewById<ObservableScrollView>(R.id.ly_result_scroll)
        // Scrolling by the content's full height brings both ad views on screen, and each logs one
        // impression with its template id.
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        assertEquals(listOf("advice_template", "native_template"), AdLog.impressions().map { it.templateId })
    }

    @Test
    fun aNativeAdWithoutSecondButtonOrPrShowsNeither() {
        // With the second button's text and URL and the is_pr flag removed, the sub button and the
        // PR mark are both hidden.
        nativeAd { remove("button_2_text"); remove("button_2_url"); remove("is_pr") }
        val screen = open()
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(R.id.bt_nativead_main, R.id.bt_nativead_sub, R.id.iv_nativead_ispr)
                .map { screen.findViewById<View>(it).visibility })
    }

    @Test
    fun aPresentCreativesButtonOpensItsPageWithTheUsersId() {
        nativeAd { put("creative_id", "spring_present_2"); put("button_2_url", "https://ads.example/form") }
        val screen = open()
        screen.findViewById<View>(R.id.bt_nativead_sub).performClick()
        // For this creative, the second button's link gets the user's id appended as the uid query
        // parameter.
        assertEquals("https://ads.example/form?uid=" + SharedPreferencesUtil.getMeId(app), shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test
    fun aButtonLinkOfAnotherSchemeOpensThatLink() {
        nativeAd { put("button_1_url", "market://details?id=com.example.relax") }
        val screen = open()
        screen.findViewById<View>(R.id.bt_nativead_main).performClick()
        // A link with a non-http scheme is opened exactly as given.
        assertEquals("market://details?id=com.example.relax", shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test
    fun withoutAdviceNoNativeAdIsAskedAndItsViewStaysHidden() {
        // With no advice fill, only the advice request is made and the native ad is never asked
        // for.
        serve(JSONObject(File("stubs/lib/ad-fill.json").readText()).apply { remove("/stressscan/advice") }.toString())
        val screen = open()
        assertEquals(listOf("/stressscan/advice"), AdLog.requests().map { it.adUnitId }.filter { it != "/stressscan/interstitial" })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.vg_induction_nativead).visibility)
    }

    @Test
    fun closingShowsTheInterstitialLoadedWhileMeasuring() {
        val screen = open()
        screen.findViewById<View>(R.id.ly_result_close).performClick()
        // The interstitial is the only impression logged, and it has no template id.
        assertEquals(listOf("/stressscan/interstitial" to null), AdLog.impressions().map { it.adUnitId to it.templateId })
        assertTrue(screen.isFinishing)
    }
}
