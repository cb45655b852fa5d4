/*
 * Holds one survey answer parsed from JSON, pairing two integer ids with an expiry string;
 * ResultListEntity carries a list of these.
 */
package com.dratefen.stressscan.model.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class SurveyAnswerEntity : Serializable {

    @Expose
    @SerializedName("expired_at")
    var expiredAt: String? = null
    @Expose
    @SerializedName("survey_item")
    var surveyItem: Int? = null
    @Expose
    @SerializedName("survey_item_choice")
    var surveyItemChoice: Int? = null

}
