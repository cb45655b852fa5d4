package com.dratefen.stressscan

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.dratefen.stressscan.controller.utils.Const
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.view.activities.HistoryActivity
import com.dratefen.stressscan.view.activities.KarteActivity
import com.dratefen.stressscan.view.activities.MeasureActivity
import com.dratefen.stressscan.view.activities.MeasureResultActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stub.host.HostCamera
import stub.host.HostRunner
import stub.server.ApiServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * What the app's tests share: the server stand-in that the app is pointed at, a user signed up on
 * it, and the main thread run until the app's requests have answered.
 */
@RunWith(HostRunner::class)
abstract class AppTest {
    lateinit var server: ApiServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = ApiServer.start(0)
        System.setProperty("api.base.url", server.baseUrl())
    }

    /**
     * As in a fresh process: FileProvider keeps the paths it resolved in a static cache, where each
     * test here has its own data directory.
     */
    @Before
    fun freshFileProvider() = ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("api.base.url")
    }

    /** Runs the main looper until [done] holds, for at most 10 s. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A request to the server (GET, POST, PUT or DELETE with a form body); gives the answer. */
    fun call(method: String, path: String, form: String = "", token: String? = null): String {
        val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "JWT $it") }
        if (form.isNotEmpty()) {
            connection.doOutput = true
            connection.outputStream.use { it.write(form.toByteArray()) }
        }
        return connection.inputStream.bufferedReader().readText()
    }

    /**
     * Signs a user up on the server and stores the login as the app does after sign-up and base
     * settings; gives the token.
     */
    fun signIn(name: String = "user@mail.example", birth: String = "1990-4-5",
               gender: String = Const.GENDER_KBN.MALE.toString()): String {
        val id = JSONObject(call("POST", "/api/v1/register/", "username=$name&password=secret1")).getString("id")
        val token = JSONObject(call("POST", "/api/v1/token-auth/", "username=$name&password=secret1")).getString("token")
        SharedPreferencesUtil.setToken(app, token)
        SharedPreferencesUtil.setMeId(app, id)
        SharedPreferencesUtil.setBirth(app, birth)
        SharedPreferencesUtil.setGender(app, gender)
        return token
    }

    /** Presses button [which] (DialogInterface.BUTTON_…) of the dialog shown last; runs the main looper. */
    fun pressDialog(which: Int) {
        when (val dialog = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> dialog.getButton(which)
            is android.support.v7.app.AlertDialog -> dialog.getButton(which)
            else -> error("no alert dialog: $dialog")
        }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the view of [activity] that shows [text] (for views the layout gives no id). */
    fun tap(activity: Activity, text: String) = ArrayList<View>()
            .also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            .single().performClick()

    /** The class name of the screen [activity] opened last. */
    fun nextScreen(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    /** The message of the dialog shown last, or null. */
    fun dialogMessage(): String? =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** The measure screen that [openMeasure] opened, to take it through stop and restart. */
    lateinit var measureScreen: ActivityController<MeasureActivity>

    /** History's measure button, the karte ([karte] on it, then next), the measure screen with its questions fetched. */
    fun openMeasure(karte: KarteActivity.() -> Unit = {}): MeasureActivity {
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        history.findViewById<View>(R.id.fb_history_measure).performClick()
        val karteScreen = Robolectric.buildActivity(KarteActivity::class.java, shadowOf(history).nextStartedActivity).setup().get()
        karteScreen.karte()
        tap(karteScreen, app.getString(R.string.label_karte_next))
        measureScreen = Robolectric.buildActivity(MeasureActivity::class.java, shadowOf(karteScreen).nextStartedActivity).setup()
        val measure = measureScreen.get()
        waitFor { measure.mRandomMameList.isNotEmpty() }
        return measure
    }

    /**
     * Measures from History's button through the karte ([karte] on it) to the finish button, with a
     * fingertip on the camera; gives what the app opens next (the result screen of the locale).
     */
    fun measure(karte: KarteActivity.() -> Unit = {}): Intent {
        SharedPreferencesUtil.setPrepareFlg(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        HostCamera.start(72)
        val measure = openMeasure(karte)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor { measure.startedAt != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        measure.findViewById<View>(R.id.bt_finish_measure).performClick()
        var next: Intent? = null
        waitFor { shadowOf(measure).nextStartedActivity?.also { next = it } != null }
        HostCamera.stop()
        return next!!
    }

    /** Installs an app [pkg] with an activity that takes a shared JPEG (ACTION_SEND, image/jpeg). */
    fun installShareApp(pkg: String) {
        val activity = ComponentName(pkg, "$pkg.Share")
        shadowOf(app.packageManager).addActivityIfNotPresent(activity)
        shadowOf(app.packageManager).addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_SEND, "image/jpeg"))
    }

    /** Takes the network away, as the app's NetworkErrorDialog.checkNetwork sees it. */
    fun networkOff() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /** Opens the home screen and runs it until its calendar has drawn (after a sync when one is due). */
    fun openHistory(): HistoryActivity =
            Robolectric.buildActivity(HistoryActivity::class.java).setup().get().also { h -> waitFor { h.mInitFlag } }

    /** Taps the first of today's records on [history] and opens the record screen it starts. */
    fun openFirstRecord(history: HistoryActivity): MeasureResultActivity {
        history.findViewById<RecyclerView>(R.id.ly_history_select_date_list).getChildAt(0).performClick()
        return Robolectric.buildActivity(MeasureResultActivity::class.java, shadowOf(history).nextStartedActivity).setup().get()
    }
}
