/*
 * Opens, tracks, closes and deletes Realm instances, and chooses between an encrypted and a plain
 * Realm file from SharedPreferences settings. Each wrapper opens the default instance on
 * construction. Its realm getter reopens that instance after it is closed. Every instance opened
 * this way is recorded in the shared REALMS list, so clearRealm can close them all before deleting
 * the file. copyEncryptFile converts the plain database into the encrypted file and switches the
 * default configuration to it.
 */
package com.dratefen.stressscan.model.db

import android.content.Context

import com.dratefen.stressscan.controller.utils.SharedPreferencesUtil

import io.realm.Realm
import io.realm.RealmConfiguration

import java.io.File

import timber.log.Timber

class RealmWrapper {

    companion object {
        /**
         * Shared by all wrappers. It keeps closed instances too, until clearRealm replaces the
         * list.
         */
        var REALMS = ArrayList<Realm>()
        val encryptFileName = "enc_realm.realm"
        val schemaVersion = 1L
        fun getRealmConfig(context: Context): RealmConfiguration {
            val realmConfig: RealmConfiguration

            // If the flag is set but no key is stored, the encrypted file is deleted and both
            // settings are reset before the throw. The next call then builds the plain
            // configuration.
            if(SharedPreferencesUtil.getRealmEncryptFlg(context)) {
                val encryptionKey = SharedPreferencesUtil.getRealmKey(context) ?: run {
                    // no realm key in SharedPreferences, so the encrypted realm file can't be opened
                    getEncryptFile(context).delete()
                    SharedPreferencesUtil.setRealmEncryptFlg(context, false)
                    SharedPreferencesUtil.resetRealmKey(context)
                    Timber.e("Realm Wrapper encryptionKey error. this error is intentional error")
                    throw Exception()
                }

                // 暗号化 Config 設定
                realmConfig = RealmConfiguration.Builder()
                        .name(encryptFileName)
                        .encryptionKey(encryptionKey)
                        .schemaVersion(schemaVersion)
                        .migration(Migration())
                        .build()
            } else {
                //暗号化なしConfig設定
                realmConfig = RealmConfiguration.Builder()
                        .schemaVersion(schemaVersion)
                        .migration(Migration())
                        .build()
            }

            return realmConfig
        }

        fun getEncryptFile(context: Context): File {
            return File(context.filesDir, encryptFileName)
        }

    }

    var realm: Realm
        get() {
            // reopen the instance once it has been closed
            if (field.isClosed) {
                field = getRealmInstance(context!!)
                REALMS.add(field)
            }
            return field
        }
    var context: Context?

    constructor(context: Context) {
        this.context = context
        realm = getRealmInstance(context)
        REALMS.add(realm)
    }

    fun clearRealm() {
        for (realm in REALMS) {
            if (!realm.isClosed) {
                realm.close()
            }
        }
        // Realm cannot delete a file that still has open instances, so the loop above closes them
        // first. Which file is deleted depends on the encryption flag at the time of the call.
        Realm.deleteRealm(getRealmConfig(context!!))
        REALMS = ArrayList()
    }

    /**
     * Ignores context and returns the instance for whatever default configuration is currently
     * set.
     */
    private fun getRealmInstance(context: Context): Realm {
        return Realm.getDefaultInstance()
    }

    fun copyEncryptFile(context: Context) {
        val newFile = getEncryptFile(context)
        val tempRealm = getRealmInstance(context)
        tempRealm.writeEncryptedCopyTo(newFile, SharedPreferencesUtil.getRealmKey(context))
        tempRealm.close()

        // The flag is still unset at this point, so clearRealm deletes the plain file and not the
        // new encrypted copy.
        clearRealm()
        SharedPreferencesUtil.setRealmEncryptFlg(context)
        // The rest of this run writes to the encrypted file, which the next start opens.
        Realm.setDefaultConfiguration(getRealmConfig(context))
    }
}
