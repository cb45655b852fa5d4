/*
 * Works on the real "settings" preferences file. It checks that the token and id helpers never
 * leave the plain value readable there and read it back whole. It also checks what the helpers do
 * with plain values found under the ME_ID and COM_TOKEN keys.
 */
package com.dratefen.stressscan.controller.utils

import com.dratefen.stressscan.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The login kept by the app: encrypted through KeyUtil, read back whole. */
class SharedPreferencesUtilTest : AppTest() {

    @Test
    fun aLongTokenIsKeptEncryptedInTwoPartsAndReadBack() {
        // Sixteen repeats of 16 characters give a 256-character token, long enough to be split
        // into two stored parts; no stored value may contain the plain text.
        val token = "0123456789abcdef".repeat(16)
        SharedPreferencesUtil.setToken(app, token)

        assertEquals(token, SharedPreferencesUtil.getToken(app))
        val stored = app.getSharedPreferences("settings", 0).all.values.joinToString()
        assertFalse(stored, stored.contains("0123456789abcdef"))
    }

    @Test
    fun aPlainIdLeftFromBeforeIsMovedIntoEncryptedStorage() {
        app.getSharedPreferences("settings", 0).edit().putString("ME_ID", "42").commit()

        assertEquals("42", SharedPreferencesUtil.getMeId(app))
        // The first read leaves the plain key as an empty string rather than removing it, and the
        // second read still yields 42, now from the encrypted copy.
        assertEquals("", app.getSharedPreferences("settings", 0).getString("ME_ID", null))
        assertEquals("42", SharedPreferencesUtil.getMeId(app))
    }

    @Test
    fun aPlainTokenLeftBesideTheEncryptedOneIsBlankedAndTheEncryptedOneKept() {
        SharedPreferencesUtil.setToken(app, "new")
        app.getSharedPreferences("settings", 0).edit().putString("COM_TOKEN", "old").commit()

        assertEquals("new", SharedPreferencesUtil.getToken(app))
        // The plain value is blanked, not preferred: the encrypted "new" wins over the plain
        // "old".
        assertEquals("", app.getSharedPreferences("settings", 0).getString("COM_TOKEN", null))
        assertEquals("new", SharedPreferencesUtil.getToken(app))
    }
}
