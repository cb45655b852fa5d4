/*
 * Holds one result record parsed from JSON by Gson, with each property bound to the snake_case key
 * named in its annotation. Nested data comes in through measureInfo and the surveyAnswers list.
 * Because the class is Serializable, whole records can pass through Java serialization.
 */
package com.dratefen.stressscan.model.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ResultListEntity : Serializable {

    @Expose
    @SerializedName("app_version")
    var appVersion: String? = null
    @Expose
    @SerializedName("average_heart_rate")
    var averageHeartRate: Float? = null
    @Expose
    @SerializedName("created")
    var created: String? = null
    @Expose
    @SerializedName("gps_altitude")
    var gpsAltitude: Float? = null
    @Expose
    @SerializedName("gps_horizontal_accuracy")
    var gpsHorizontalAccuracy: Float? = null
    /**
     * Latitude and longitude are kept as strings, while altitude and both accuracy values are
     * floats.
     */
    @Expose
    @SerializedName("gps_latitude")
    var gpsLatitude: String? = null
    @Expose
    @SerializedName("gps_longitude")
    var gpsLongitude: String? = null
    @Expose
    @SerializedName("gps_vertical_accuracy")
    var gpsVerticalAccuracy: Float? = null
    @Expose
    @SerializedName("hr_array")
    var hrArray: String? = null
    /**
     * This is a non-null Int, so an absent id key leaves the default 0 rather than null.
     */
    @Expose
    @SerializedName("id")
    var id: Int = 0
    @Expose
    @SerializedName("measure_info")
    var measureInfo: MeasureInfoEntity? = null
    @Expose
    @SerializedName("memo")
    var memo: String? = null
    @Expose
    @SerializedName("modified")
    var modified: String? = null
    @Expose
    @SerializedName("module_version")
    var moduleVersion: String? = null
    @Expose
    @SerializedName("stress_level")
    var stressLevel: Int? = null
    @Expose
    @SerializedName("user")
    var user: Int? = null
    /**
     * The list fields start empty, so an omitted key leaves an empty list, because Gson builds the
     * object through its no-arg constructor.
     */
    @Expose
    @SerializedName("tags")
    var tags: List<String> = ArrayList()
    @Expose
    @SerializedName("common_tags")
    var commonTags: List<String> = ArrayList()
    @Expose
    @SerializedName("survey_answers")
    var surveyAnswers: List<SurveyAnswerEntity> = ArrayList()

}
