/*
 * Drives the login screen through its e-mail form and its two social buttons. baseSettingsOpened
 * waits for base settings to be started for a result, then checks the stored id against the
 * server's /me for the stored token. The e-mail case first leaves earlier data behind: a server
 * profile, a foreign id, a Realm tag and a last-sync time. It then checks that login copies the
 * profile, clears the rest and finishes once base settings returns OK. The last test walks the
 * form's error messages and ends offline with nothing stored.
 */
package com.dratefen.stressscan.view.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.dratefen.stressscan.AppTest
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil
import com.dratefen.stressscan.model.api.StressScanApi
import com.dratefen.stressscan.model.api.StressScanModel
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.TagEntityDB
import io.realm.Realm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Log in with e-mail, Twitter or Facebook (J5). */
class LoginActivityTest : AppTest() {

    /**
     * Lazy, so each test can prepare data before the screen is first built.
     */
    private val login by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }

    private fun logIn(name: String, password: String) {
        login.findViewById<EditText>(R.id.et_login_username).setText(name)
        login.findViewById<EditText>(R.id.et_login_password).setText(password)
        login.findViewById<View>(R.id.bt_login_action).performClick()
    }

    /** Waits for base settings to open for the user of the token the app stored; gives its intent. */
    private fun baseSettingsOpened(): Intent {
        // Peeking first keeps the wait from consuming the intent that the next line takes.
        waitFor { shadowOf(login).peekNextStartedActivityForResult() != null }
        val opened = shadowOf(login).nextStartedActivityForResult
        assertEquals(BaseSettingActivity::class.java.name, opened.intent.component!!.className)
        assertTrue(SharedPreferencesUtil.isMember(app))
        val me = JSONObject(call("GET", "/api/v1/me/", token = SharedPreferencesUtil.getToken(app)))
        // The stored id must equal the user field of the server profile for the stored token, so
        // both come from the same login.
        assertEquals(me.getString("user"), SharedPreferencesUtil.getMeId(app))
        return opened.intent
    }

    @Test
    fun anEmailLoginStoresTheProfileClearsTheLocalStoreAndGoesToBaseSettings() {
        signIn("a@mail.example", birth = "", gender = "")
        // Sets a profile on the server before logging in; login must copy it into preferences,
        // where F reads back as FEMALE.
        StressScanModel.getRestAdapter().create(StressScanApi::class.java)
                .patchMe(mapOf("birth_date" to "1985-01-02", "gender" to "F")).toBlocking().first()
        // A foreign id, a Realm tag and a sync time are left over; the login must empty the tag
        // table and the sync time.
        SharedPreferencesUtil.setMeId(app, "999")
        RealmWrapper(app).realm.executeTransaction { it.insertOrUpdate(TagEntityDB().apply { id = 1; tagName = "old" }) }
        SharedPreferencesUtil.setLastSync(app, "2020-01-01T00:00:00Z")

        logIn("a@mail.example", "secret1")
        val opened = baseSettingsOpened()
        assertEquals("1985-01-02", SharedPreferencesUtil.getBirth(app))
        assertEquals("FEMALE", SharedPreferencesUtil.getGender(app))
        assertEquals("", SharedPreferencesUtil.getLastSync(app))
        assertEquals(0, Realm.getDefaultInstance().where(TagEntityDB::class.java).findAll().size)

        // Only base settings answering OK finishes the login screen.
        shadowOf(login).receiveResult(opened, Activity.RESULT_OK, null)
        assertTrue(login.isFinishing)
    }

    @Test
    fun twitterAndFacebookSignInTheirLocalAccountsAndClearTheLocalStore() {
        RealmWrapper(app).realm.executeTransaction { it.insertOrUpdate(TagEntityDB().apply { id = 1; tagName = "old" }) }
        login.findViewById<View>(R.id.bt_login_twitter).performClick()
        baseSettingsOpened()
        assertEquals(0, RealmWrapper(app).realm.where(TagEntityDB::class.java).findAll().size)
        val twitterUser = SharedPreferencesUtil.getMeId(app)
        // Delivering a canceled result must leave no dialog showing and start no further screen.
        shadowOf(login).callOnActivityResult(107, Activity.RESULT_CANCELED, null)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(login).nextStartedActivityForResult)
        login.findViewById<View>(R.id.bt_login_facebook).performClick()
        baseSettingsOpened()
        // The second button signs in a different local user than the first.
        assertNotEquals(twitterUser, SharedPreferencesUtil.getMeId(app))
    }

    @Test
    fun eachCheckedMistakeShowsItsMessageAndNothingIsStored() {
        signIn("a@mail.example", birth = "", gender = "")
        // Emptying the token lets the last assertion prove that no failed attempt stored one.
        SharedPreferencesUtil.setToken(app, "")
        // Each row fails one check: an empty name, an empty password, an address without a full
        // domain, and a wrong password that the server refuses.
        for ((name, password, message) in listOf(
                Triple("", "secret1", R.string.login_msg_input_empty),
                Triple("a@mail.example", "", R.string.login_msg_input_empty),
                Triple("a@mail", "secret1", R.string.login_msg_invalid_mail),
                Triple("a@mail.example", "wrong1", R.string.login_msg_failed_to_login))) {
            logIn(name, password)
            waitFor { dialogMessage() == login.getString(message) }
        }
        networkOff()
        logIn("a@mail.example", "secret1")
        assertEquals(login.getString(R.string.network_error), dialogMessage())
        assertNull(shadowOf(login).nextStartedActivityForResult)
        assertEquals("", SharedPreferencesUtil.getToken(app))
    }
}
