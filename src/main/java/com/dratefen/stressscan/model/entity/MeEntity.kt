/*
 * The user's profile as Gson reads it: user id, birth date and gender, each null when absent.
 */
package com.dratefen.stressscan.model.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MeEntity {

    @Expose
    @SerializedName("user")
    var user: Int? = null
    @Expose
    @SerializedName("birth_date")
    var birthDate: String? = null
    @Expose
    @SerializedName("gender")
    var gender: String? = null

}
