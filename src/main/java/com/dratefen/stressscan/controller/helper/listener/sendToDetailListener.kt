/*
 * A single-method callback that hands one ResultListEntity to its implementer.
 */
package com.dratefen.stressscan.controller.helper.listener

import com.dratefen.stressscan.model.entity.ResultListEntity

interface sendToDetailListener {
    fun sendToDetail(value: ResultListEntity)
}
