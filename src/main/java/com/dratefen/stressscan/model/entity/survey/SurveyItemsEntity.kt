/*
 * Holds one survey item parsed from JSON, with its expiry, priority, the survey it belongs to and
 * its list of choices. Scalar fields stay null when their keys are absent.
 */
package com.dratefen.stressscan.model.entity.survey

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class SurveyItemsEntity : Serializable {

    @Expose
    @SerializedName("expired_at")
    var expiredAt: String? = null

    @Expose
    @SerializedName("id")
    var id: Int? = null

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("priority")
    var priority: Int? = null

    @Expose
    @SerializedName("survey")
    var survey: SurveyEntity? = null

    /**
     * This starts empty, so a missing choices key gives an empty list.
     */
    @Expose
    @SerializedName("choices")
    var choices: List<ChoiceEntity> = ArrayList()
}
