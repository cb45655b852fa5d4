package com.dratefen.stressscan.model.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The account that a Twitter or Facebook token signs in to.
 */
class BackendRegisterEntity {

    @Expose
    @SerializedName("id")
    var id: Int? = null
    @Expose
    @SerializedName("token")
    var token: String? = null

}
