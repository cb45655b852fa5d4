package com.dratefen.stressscan.model.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.util.Date

/**
 * A custom tag of the user, as the server keeps it.
 */
@RealmClass
open class TagEntityDB : RealmObject() {

    @PrimaryKey
    var id: Int? = null

    var created: Date? = null

    var modified: Date? = null

    var tagName: String? = null

    var user: String? = null
}
