/*
 * Checks PPGLib.calcStressLevelAsync against a local ApiServer. setUp registers a user, fetches a
 * JWT through token-auth and points the library's base URL at the server. calc then polls until
 * the success or fail callback fires, or until 10 s pass. One test compares the library's level
 * with a direct calc_stress_level request sent with the same form; the other sends an invalid
 * token and expects only the fail callback.
 */
package com.dratefen.ppglib

import android.os.Looper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stub.host.HostRunner
import org.robolectric.Shadows.shadowOf
import stub.server.ApiServer
import java.net.HttpURLConnection
import java.net.URL

/** calcStressLevelAsync against the server stand-in. */
@RunWith(HostRunner::class)
class StressLevelTest {
    /**
     * Five comma-terminated time:bpm pairs, sent unchanged both by the library call and by the
     * direct request.
     */
    private val hrArray = "10.065:72.02882,10.905:71.942444,11.745:72.02882,12.585:70.1,13.425:73.5,"
    private lateinit var server: ApiServer
    private lateinit var token: String
    private var level: Int? = null
    private var failed = false

    private fun post(path: String, form: String, token: String? = null): String {
        val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        token?.let { connection.setRequestProperty("Authorization", "JWT $it") }
        connection.outputStream.use { it.write(form.toByteArray()) }
        return connection.inputStream.bufferedReader().readText()
    }

    @Before
    fun setUp() {
        server = ApiServer.start(0)
        post("/api/v1/register/", "username=ppglib&password=pulse1234")
        token = JSONObject(post("/api/v1/token-auth/", "username=ppglib&password=pulse1234")).getString("token")
        PPGLib.configureAPIBaseURL(server.baseUrl())
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun calc(token: String) {
        PPGLib.calcStressLevelAsync(token, PPGLibGender.Male, 40, hrArray, { level = it }, { failed = true })
        val end = System.currentTimeMillis() + 10000
        // level and failed change only when the main looper runs the callbacks, so the loop idles
        // the looper every 10 ms instead of only sleeping.
        while (level == null && !failed && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun returnsTheServersLevel() {
        calc(token)
        // Both sides send gender M and age 40, matching PPGLibGender.Male and 40 in calc, so the
        // two results are comparable.
        val expected = JSONObject(post("/api/v1/calc_stress_level/?", "gender=M&age=40&hr_array=$hrArray", token)).getInt("stress_level")
        assertEquals(expected, level)
        // The level must also fall within 1 to 100.
        assertTrue(level in 1..100)
    }

    @Test
    fun callsFailOnAServerError() {
        calc("not-a-token")
        assertTrue(failed)
        // A failed call must leave the success callback unfired.
        assertEquals(null, level)
    }
}
