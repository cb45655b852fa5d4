package com.dratefen.stressscan.model.db

import io.realm.RealmObject
import io.realm.annotations.RealmClass

/**
 * Element type of ResultListEntityDB.answers. Each entry wraps one answers string.
 */
@RealmClass
open class ResultListAnswerEntityDB (
    var answers: String? = null
): RealmObject()
