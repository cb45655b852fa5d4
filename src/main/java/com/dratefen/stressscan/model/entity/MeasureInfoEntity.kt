/*
 * The karte answers of one measurement, mapped to snake_case keys by Gson. It is Serializable, so
 * it can be put in a Bundle or Intent extra.
 */
package com.dratefen.stressscan.model.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The karte of a measurement.
 */
class MeasureInfoEntity : Serializable {

    @Expose
    @SerializedName("posture")
    var posture: String? = null
    @Expose
    @SerializedName("subjective_stress_level")
    var subjectiveStressLevel: Int? = null
    /**
     * A length of sleep counted in whole minutes.
     */
    @Expose
    @SerializedName("sleep_minutes")
    var sleepMinutes: Int? = null
    @Expose
    @SerializedName("localtime")
    var localtime: String? = null

}
