/*
 * Sends a gender, an age and a heart-rate array to a stress-level endpoint on a background thread,
 * and reports the outcome through one of two callbacks. doInBackground posts a form-encoded body
 * with a JWT authorization header, parses the JSON reply and passes an integer stress level to
 * onSuccess. Success, a non-OK status and any exception are all posted to the main looper.
 */
package com.dratefen.ppglib

import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

internal class StressLevelTask constructor(private val url: String, private val token: String,
                                           private val gender: PPGLibGender, private val age: Int,
                                           private val hrArray: String,
                                           val onSuccess: (Int) -> Unit,
                                           val onFailure: () -> Unit) : AsyncTask<Void, Void, Unit>() {
    override fun doInBackground(vararg params: Void?) {
        var httpURLConnection: HttpURLConnection? = null
        try {
            httpURLConnection = URL(url).openConnection() as HttpURLConnection
            httpURLConnection.requestMethod = "POST"
            httpURLConnection.doOutput = true
            httpURLConnection.addRequestProperty("Authorization", "JWT $token")
            val outputstream = httpURLConnection.outputStream
            val printStream = PrintStream(outputstream)
            val builder = Uri.Builder()
            val genderStr = when (gender) {
                PPGLibGender.Male -> "M"
                PPGLibGender.Female -> "F"
            }
            builder.appendQueryParameter("gender", genderStr)
            builder.appendQueryParameter("age", age.toString())
            builder.appendQueryParameter("hr_array", hrArray)

            // encodedQuery gives a percent-encoded form body: Female and 30 yield
            // gender=F&age=30&hr_array= followed by the escaped hrArray.
            printStream.print(builder.build().encodedQuery)
            printStream.close()
            outputstream.close()

            httpURLConnection.connect()
            // The input stream is fetched before the status check; for 4xx and 5xx statuses
            // HttpURLConnection throws here, so those end in the catch, not the else.
            val inputStream = httpURLConnection.inputStream
            val responseCode = httpURLConnection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
                reader.use {
                    val result = JSONObject(it.readText())
                    // The double is truncated toward zero, so 63.8 becomes 63; a missing key
                    // throws and leads to onFailure.
                    val stressLevel = result.getDouble("stress_level").toInt()
                    Handler(Looper.getMainLooper()).post({ onSuccess(stressLevel) })
                }
            } else {
                Handler(Looper.getMainLooper()).post({ onFailure() })
            }
        } catch (e: Exception) {
            // Network errors and malformed JSON land here and give onFailure with no detail.
            Handler(Looper.getMainLooper()).post({ onFailure() })
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect()
            }
        }
    }
}
