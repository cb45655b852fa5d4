package com.dratefen.stressscan.model.data

import java.io.Serializable
import java.util.ArrayList

/**
 * カルテタグデータ
 */

data class KarteTagData(val tagCommonList: ArrayList<TagData>, val tagCustomList: ArrayList<TagData>) : Serializable{


}
