/*
 * Upgrades the stored Realm schema when a file written at an older version is opened with
 * RealmWrapper's schemaVersion 1. Only old version 0 is handled. It creates the CommonTagsEntityDB
 * and MeasureInfoEntityDB classes and links them into the existing ResultListEntityDB class. Any
 * other old version leaves the schema unchanged.
 */
package com.dratefen.stressscan.model.db

import android.util.Log

import io.realm.DynamicRealm
import io.realm.RealmMigration
import io.realm.RealmObjectSchema

class Migration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema
        var tempOldVersion = oldVersion.toInt()
        Log.d("Migration","tempOldVersion = " + tempOldVersion)
        if (tempOldVersion == 0) {
            val commonTagsEntitySchema: RealmObjectSchema = schema.create("CommonTagsEntityDB")
                .addField("commonTag", String::class.java)
            Log.d("Migration","create = CommonTagsEntityDB")
            // Field names must equal the Kotlin property names, not the JSON keys, for example
            // subjectiveStressLevel rather than subjective_stress_level. Primitive Int types make
            // these fields non-nullable, as @Required does on the model.
            val measureInfoEntitySchema: RealmObjectSchema = schema.create("MeasureInfoEntityDB")
                .addField("posture", String::class.java)
                .addField("subjectiveStressLevel", Int::class.javaPrimitiveType)
                .addField("sleep_minutes", Int::class.javaPrimitiveType)
                .addField("localtime", String::class.java)
            Log.d("Migration","create = MeasureInfoEntityDB")
            // The !! throws if ResultListEntityDB is absent from the old schema, which aborts the
            // upgrade.
            val resultListEntitySchema: RealmObjectSchema = schema.get("ResultListEntityDB")!!
            resultListEntitySchema
                .addRealmListField("commonTags", commonTagsEntitySchema)
                .addRealmObjectField("measureInfo", measureInfoEntitySchema)
            Log.d("Migration","change = resultListEntitySchema")
            tempOldVersion++
            Log.d("Migration","tempOldVersion = " + tempOldVersion)
        }
    }

    /**
     * Any two Migration objects compare equal, so configurations built with separate Migration()
     * calls count as matching.
     */
    override fun equals(other: Any?): Boolean {
        return other is Migration
    }
}
