package com.dratefen.stressscan.model.db

import io.realm.RealmObject
import io.realm.annotations.RealmClass

/**
 * Element type of ResultListEntityDB.tags. Each entry wraps one custom tag id as a string.
 */
@RealmClass
open class ResultListTagsEntityDB (
    var tags: String? = null
): RealmObject()
