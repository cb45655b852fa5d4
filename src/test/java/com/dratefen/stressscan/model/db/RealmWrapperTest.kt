package com.dratefen.stressscan.model.db

import com.dratefen.stressscan.AppTest
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test

/** The local store moved into its encrypted file, as the launcher does on a first start. */
class RealmWrapperTest : AppTest() {

    @Test
    fun theEncryptedCopyIsReadBackWithItsKey() {
        val wrapper = RealmWrapper(app)
        wrapper.realm.executeTransaction {
            it.insertOrUpdate(ResultListEntityDB().apply { id = 7; stressLevel = 42 })
        }
        wrapper.copyEncryptFile(app)

        // The next start opens the store with the encrypted configuration.
        Realm.setDefaultConfiguration(RealmWrapper.getRealmConfig(app))
        RealmWrapper(app).realm.use {
            assertEquals(42, it.where(ResultListEntityDB::class.java).equalTo("id", 7).findFirst()!!.stressLevel)
        }
    }
}
