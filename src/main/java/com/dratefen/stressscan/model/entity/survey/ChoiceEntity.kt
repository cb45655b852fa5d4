/*
 * Holds one choice parsed from JSON, with an id, a name and an integer survey_item value, each
 * null when its key is absent.
 */
package com.dratefen.stressscan.model.entity.survey

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ChoiceEntity : Serializable {

    @Expose
    @SerializedName("id")
    var id: Int? = null
    @Expose
    @SerializedName("name")
    var name: String? = null
    @Expose
    @SerializedName("survey_item")
    var surveyItem: Int? = null

}
