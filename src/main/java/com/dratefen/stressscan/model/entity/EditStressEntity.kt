/*
 * The request body for editing a stored measurement. Gson writes each @Expose field under its
 * snake_case key, with the karte nested as a MeasureInfoEntity.
 */
package com.dratefen.stressscan.model.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * すとれすを編集するAPI用entity
 */
class EditStressEntity {

    @SerializedName("memo")
    @Expose
    var memo: String? = null

    @SerializedName("measure_info")
    @Expose
    var measureInfo: MeasureInfoEntity? = null

    /**
     * Both tag lists default to empty instead of null, so Gson writes [] when nothing is set.
     */
    @SerializedName("tags")
    @Expose
    var tags: List<String> = ArrayList()

    @SerializedName("common_tags")
    @Expose
    var commonTags: List<String> = ArrayList()

    /**
     * Latitude and longitude go out as strings, while altitude and accuracy are floats.
     */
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

    @SerializedName("localtime")
    @Expose
    var localtime: String? = null
}
