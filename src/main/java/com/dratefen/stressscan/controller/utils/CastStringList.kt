package com.dratefen.stressscan.controller.utils

/**
 * Wraps the played creative ids so that Gson can store them as one JSON object.
 */
class CastStringList {
    private var playedCreativeList = ArrayList<String>()

    fun getPlayedCreativeList(): ArrayList<String> = playedCreativeList

    fun setPlayedCreativeList(list: ArrayList<String>) {
        playedCreativeList = list
    }
}
