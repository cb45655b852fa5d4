/*
 * Gson-bound record with an id, body text, category, priority and timestamps, all nullable and
 * null until filled. Serializable permits Java serialization of instances.
 */
package com.dratefen.stressscan.model.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class RandomMameEntity: Serializable {

    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("body")
    @Expose
    var body: String? = null

    @SerializedName("category")
    @Expose
    var category: String? = null

    @SerializedName("priority")
    @Expose
    var priority: Int? = null

    @SerializedName("created")
    @Expose
    var created: String? = null

    @SerializedName("modified")
    @Expose
    var modified: String? = null
}
