/*
 * Holds a survey's id and name from JSON; SurveyItemsEntity nests one of these under its survey
 * key.
 */
package com.dratefen.stressscan.model.entity.survey

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class SurveyEntity : Serializable {

    @Expose
    @SerializedName("id")
    var id: Int? = null
    @Expose
    @SerializedName("name")
    var name: String? = null

}
