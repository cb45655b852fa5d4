/*
 * Realm-stored row holding one nullable tag string, kept in ResultListEntityDB.commonTags.
 */
package com.dratefen.stressscan.model.db

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class CommonTagsEntityDB (
    var commonTag: String? = null
): RealmObject()
