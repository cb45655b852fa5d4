package com.dratefen.stressscan.model.data

import java.io.Serializable

/**
 * タグデータ構造
 */

data class TagData(val id: Int ,val iconResID: Int, val labelString: String, val customFlg: Boolean) : Serializable{

}
