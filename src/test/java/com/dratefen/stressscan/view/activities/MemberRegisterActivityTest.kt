/*
 * Fills MemberRegisterActivity's fields and taps register, then checks the outcome. A successful
 * e-mail or Twitter registration stores membership, token and user id and opens
 * BaseSettingActivity, while each rejected input shows its own dialog message. The activity
 * controller is built lazily and shared through register, so every call in one test acts on the
 * same screen, and one test destroys it through that controller.
 */
package com.dratefen.stressscan.view.activities

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Register with e-mail, or with Twitter (J6). */
class MemberRegisterActivityTest : AppTest() {

    private val screen by lazy { Robolectric.buildActivity(MemberRegisterActivity::class.java).setup() }
    private val register get() = screen.get()

    private fun register(name: String, password: String, confirmation: String = password) {
        register.findViewById<EditText>(R.id.et_member_register_username).setText(name)
        register.findViewById<EditText>(R.id.et_member_register_password).setText(password)
        register.findViewById<EditText>(R.id.et_member_register_password_confirm).setText(confirmation)
        register.findViewById<View>(R.id.member_register_action).performClick()
    }

    /**
     * Registration runs in the background, so this waits for base settings to be started for a
     * result, then checks that the stored token belongs to the user whose id was stored.
     */
    private fun baseSettingsOpened() {
        waitFor { shadowOf(register).peekNextStartedActivityForResult() != null }
        val opened = shadowOf(register).nextStartedActivityForResult
        assertEquals(BaseSettingActivity::class.java.name, opened.intent.component!!.className)
        assertTrue(SharedPreferencesUtil.isMember(app))
        val me = JSONObject(call("GET", "/api/v1/me/", token = SharedPreferencesUtil.getToken(app)))
        assertEquals(me.getString("user"), SharedPreferencesUtil.getMeId(app))
        // A result from base settings, here code 0 with no data, makes the register screen finish.
        shadowOf(register).receiveResult(opened.intent, 0, null)
        assertTrue(register.isFinishing)
    }

    @Test
    fun anEmailRegistrationLogsInAndGoesToBaseSettings() {
        register("new@mail.example", "secret1")
        baseSettingsOpened()
        // The new account can sign in on the server with the same password.
        assertTrue(call("POST", "/api/v1/token-auth/", "username=new@mail.example&password=secret1").contains("token"))
    }

    @Test
    fun twitterRegistersItsLocalAccount() {
        register.findViewById<View>(R.id.bt_register_twitter).performClick()
        baseSettingsOpened()
    }

    @Test
    fun aRegistrationLeftWhileItRunsShowsNoDialogOnTheClosedScreen() {
        call("POST", "/api/v1/register/", "username=taken@mail.example&password=secret1")
        register("taken@mail.example", "secret1")
        // The name is already taken, so the request fails after the screen has been paused,
        // stopped and destroyed.
        screen.pause().stop().destroy()
        // The sleep lets the background request end; idle then runs whatever it posted, which must
        // not be the failure dialog.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals(app.getString(R.string.member_register_msg_failed_to_register), dialogMessage())
    }

    @Test
    fun eachCheckedMistakeShowsItsMessageAndNothingIsStored() {
        call("POST", "/api/v1/register/", "username=taken@mail.example&password=secret1")
        // Checked one after another on the same screen: new@mail as an invalid name, an empty
        // password, abc12 and secret-1 as invalid passwords, a differing confirmation, and a taken
        // name that only the server rejects.
        for ((fields, message) in listOf(
                listOf("new@mail", "secret1", "secret1") to R.string.member_register_msg_username_invalid,
                listOf("new@mail.example", "", "") to R.string.member_register_msg_password_empty,
                listOf("new@mail.example", "abc12", "abc12") to R.string.member_register_msg_password_invalid,
                listOf("new@mail.example", "secret-1", "secret-1") to R.string.member_register_msg_password_invalid,
                listOf("new@mail.example", "secret1", "secret2") to R.string.member_register_msg_password_confirm_not_equal,
                listOf("taken@mail.example", "secret1", "secret1") to R.string.member_register_msg_failed_to_register)) {
            register(fields[0], fields[1], fields[2])
            // The server's answer comes in the background, so each message is waited for.
            waitFor { dialogMessage() == register.getString(message) }
        }
        // Offline, the network error shows, nothing is started or stored, and the user id stays
        // empty.
        networkOff()
        register("new@mail.example", "secret1")
        assertEquals(register.getString(R.string.network_error), dialogMessage())
        assertNull(shadowOf(register).nextStartedActivityForResult)
        assertEquals("", SharedPreferencesUtil.getMeId(app))
    }
}
