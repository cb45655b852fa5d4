package com.dratefen.stressscan

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.dratefen.stressscan.controller.utils.Const
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.view.activities.HistoryActivity
import com.dratefen.stressscan.view.activities.MeasureResultActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.host.HostRunner
import stub.server.ApiServer
import java.net.HttpURLConnection
import java.net.URL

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
