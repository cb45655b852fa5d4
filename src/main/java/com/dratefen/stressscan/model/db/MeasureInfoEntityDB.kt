/*
 * Realm object kept in ResultListEntityDB.measureInfo. Gson fills it from JSON keys such as
 * subjective_stress_level through @SerializedName, while Realm stores it under the Kotlin property
 * names.
 */
package com.dratefen.stressscan.model.db

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.RealmClass
import io.realm.annotations.Required

@RealmClass
open class MeasureInfoEntityDB : RealmObject() {

    @SerializedName("posture")
    @Expose
    var posture: String? = null

    @SerializedName("subjective_stress_level")
    @Expose
    @Required
    var subjectiveStressLevel: Int? = null

    @SerializedName("sleep_minutes")
    @Expose
    @Required
    var sleep_minutes: Int? = null

    @SerializedName("localtime")
    @Expose
    var localtime: String? = null

}
