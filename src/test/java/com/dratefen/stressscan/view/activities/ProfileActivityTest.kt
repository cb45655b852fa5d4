/*
 * Checks the profile screen for a signed-in user. The stored birth date is shown in slash form. A
 * date chosen in the picker and a tap on the female button are written to SharedPreferencesUtil at
 * once. Pausing the screen sends both values to the server, and the test polls GET /api/v1/me/
 * until they arrive.
 */
package com.dratefen.stressscan.view.activities

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The profile: birth date and gender, kept and sent to the server when the screen is left (J26). */
class ProfileActivityTest : AppTest() {

    @Test
    fun aPickedBirthDateAndGenderAreKeptAndPatchedToTheServer() {
        val token = signIn(birth = "1990-4-5")
        val screen = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        val profile = screen.get()
        val birth = profile.findViewById<TextView>(R.id.tv_profile_birth)
        assertEquals("1990/04/05", birth.text.toString())

        birth.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so month 2 is March: the screen shows the padded
        // 1985/03/07, while the stored value 1985-3-7 is unpadded.
        picker.updateDate(1985, 2, 7)
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("1985/03/07", birth.text.toString())
        assertEquals("1985-3-7", SharedPreferencesUtil.getBirth(app))

        profile.findViewById<View>(R.id.tv_profile_gender_female).performClick()
        assertEquals("FEMALE", SharedPreferencesUtil.getGender(app))

        screen.pause()
        // The upload happens off the test thread after pause, so waitFor polls until the server
        // reports gender F.
        waitFor { JSONObject(call("GET", "/api/v1/me/", token = token)).optString("gender") == "F" }
        assertEquals("1985-03-07", JSONObject(call("GET", "/api/v1/me/", token = token)).getString("birth_date"))
    }
}
