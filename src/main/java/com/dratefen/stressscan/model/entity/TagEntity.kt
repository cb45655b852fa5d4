/*
 * Holds a tag record parsed from JSON by Gson, and every field stays null when its key is missing.
 * The user value is read as a string, not a number.
 */
package com.dratefen.stressscan.model.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class TagEntity : Serializable {

    @Expose
    @SerializedName("created")
    var created: String? = null
    @Expose
    @SerializedName("id")
    var id: Int? = null
    @Expose
    @SerializedName("modified")
    var modified: String? = null
    @Expose
    @SerializedName("tag_name")
    var tagName: String? = null
    @Expose
    @SerializedName("user")
    var user: String? = null

}
