/*
 * Wraps the token string from a JSON response as a Realm-persistable object.
 */
package com.dratefen.stressscan.model.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class TokenAuthEntity : RealmObject() {

    @Expose
    @SerializedName("token")
    var token: String? = null

}
