/*
 * One stored measurement result. Gson maps it from JSON through @SerializedName keys, and Realm
 * persists it with id as the primary key. It owns lists of answer, tag and common-tag rows plus
 * one optional MeasureInfoEntityDB. The commonTags and measureInfo fields are the ones Migration
 * adds to files from schema version 0.
 */
package com.dratefen.stressscan.model.db

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.util.Date

@RealmClass
open class ResultListEntityDB : RealmObject() {

    /**
     * Each stored object needs its own id value. An id left unset is stored as key 0.
     */
    @SerializedName("id")
    @Expose
    @PrimaryKey
    var id: Int = 0

    @SerializedName("user")
    @Expose
    var user: Int? = null

    @SerializedName("created")
    @Expose
    var created: Date? = null

    @SerializedName("modified")
    @Expose
    var modified: Date? = null

    @SerializedName("app_version")
    @Expose
    var appVersion: String? = null

    @SerializedName("module_version")
    @Expose
    var moduleVersion: String? = null

    @SerializedName("stress_level")
    @Expose
    var stressLevel: Int? = null

    /**
     * Heart-rate data is held as one string, not as a list of numbers.
     */
    @SerializedName("hr_array")
    @Expose
    var hrArray: String? = null

    /**
     * The list fields start as empty lists rather than null.
     */
    @SerializedName("answers")
    @Expose
    var answers = RealmList<ResultListAnswerEntityDB>()

    @SerializedName("tags")
    @Expose
    var tags = RealmList<ResultListTagsEntityDB>()

    @SerializedName("common_tags")
    @Expose
    var commonTags = RealmList<CommonTagsEntityDB>()

    @SerializedName("average_heart_rate")
    @Expose
    var averageHeartRate: Float? = null

    @SerializedName("memo")
    @Expose
    var memo: String? = null

    @SerializedName("gps_latitude")
    @Expose
    var gpsLatitude: String? = null

    @SerializedName("gps_longitude")
    @Expose
    var gpsLongitude: String? = null

    @SerializedName("gps_altitude")
    @Expose
    var gpsAltitude: Float? = null

    @SerializedName("gps_horizontal_accuracy")
    @Expose
    var gpsHorizontalAccuracy: Float? = null

    @SerializedName("gps_vertical_accuracy")
    @Expose
    var gpsVerticalAccuracy: Float? = null

    @SerializedName("measure_info")
    @Expose
    var measureInfo: MeasureInfoEntityDB? = null
}
