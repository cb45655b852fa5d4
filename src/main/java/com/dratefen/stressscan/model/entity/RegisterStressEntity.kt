/*
 * Request model serialized by Gson for the API named in the class comment. Scalar fields start
 * null, while the list fields start as empty lists and measureInfo as a new MeasureInfoEntity, so
 * those are present even when never set.
 */
package com.dratefen.stressscan.model.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * すとれすを新規登録するAPI用entity
 */
class RegisterStressEntity: Serializable {

    @SerializedName("app_version")
    @Expose
    var appVersion: String? = null

    @SerializedName("stress_level")
    @Expose
    var stressLevel: Int? = null

    @SerializedName("user")
    @Expose
    var user: Int? = null

    /**
     * tags and commonTags are separate lists; both default to empty rather than null.
     */
    @SerializedName("tags")
    @Expose
    var tags: List<String> = ArrayList()

    @SerializedName("common_tags")
    @Expose
    var commonTags: List<String> = ArrayList()

    @SerializedName("memo")
    @Expose
    var memo: String? = null

    @SerializedName("measure_info")
    @Expose
    var measureInfo = MeasureInfoEntity()

    /**
     * Coordinates are strings while the accuracies and altitude are Floats, so longitude and
     * latitude are set as text.
     */
    @SerializedName("gps_longitude")
    @Expose
    var gpsLongitude: String? = null

    @SerializedName("gps_latitude")
    @Expose
    var gpsLatitude: String? = null

    @SerializedName("gps_horizontal_accuracy")
    @Expose
    var gpsHorizontalAccuracy: Float? = null

    @SerializedName("gps_vertical_accuracy")
    @Expose
    var gpsVerticalAccuracy: Float? = null

    @SerializedName("gps_altitude")
    @Expose
    var gpsAltitude: Float? = null

    @SerializedName("survey_answers")
    @Expose
    var surveyAnswers: List<SurveyAnswerEntity> = ArrayList()

    @SerializedName("average_heart_rate")
    @Expose
    var averageHeartRate: Float? = null

    /**
     * Heart rate samples travel as one string, not a list.
     */
    @SerializedName("hr_array")
    @Expose
    var hrArray: String? = null
}
