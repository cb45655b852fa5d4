package com.dratefen.stressscan.controller.utils

object Const {
    // IS_MEMBER の保存値
    const val MEMBER = "1"
    const val NOT_MEMBER = "0"

    // 通知のON/OFF (NOTIFICATION_PERMISSION の保存値)
    const val NOTIFICATION_REQ_STR_ON = "on"
    const val NOTIFICATION_REQ_STR_OFF = "off"

    // API に送る性別
    const val GENDER_REQ_STR_MALE = "M"
    const val GENDER_REQ_STR_FEMALE = "F"

    // カスタムタグの登録上限
    const val TAG_MAXCNT = 10

    // 豆知識ページの表示時間 (ミリ秒)
    const val MAME_MOVE_MSEC = 10000

    /**
     * Stored by name (toString / valueOf) as the user's gender.
     */
    enum class GENDER_KBN {
        NOT_SELECTED,
        MALE,
        FEMALE
    }
}
