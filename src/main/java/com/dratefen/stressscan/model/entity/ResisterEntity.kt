/*
 * Holds the id and username read from JSON as a Realm-persistable object; absent keys leave both
 * fields null.
 */
package com.dratefen.stressscan.model.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class ResisterEntity : RealmObject() {

    @Expose
    @SerializedName("id")
    var id: String? = null
    @Expose
    @SerializedName("username")
    var username: String? = null

}
