/*
 * Wraps the default EventBus so that screens register and unregister in step with their lifecycle.
 * It also posts events carrying the selected calendar day with its results, a bell signal, a
 * history alert signal or one result's detail. Subscribers receive a post only while they are
 * registered.
 */
package com.dratefen.stressscan.controller.utils

import android.app.Activity
import android.support.v4.app.Fragment
import com.dratefen.stressscan.model.db.ResultListEntityDB
import com.dratefen.stressscan.model.entity.ResultListEntity
import java.util.Date
import org.greenrobot.eventbus.EventBus

object EventUtil {
    fun getEventBus(): EventBus = EventBus.getDefault()

    /**
     * Pairs with onResume. EventBus throws if the same subscriber is registered twice, so each
     * resume needs a matching pause.
     */
    fun onPause(fragment: Fragment) {
        getEventBus().unregister(fragment)
    }

    fun onResume(fragment: Fragment) {
        getEventBus().register(fragment)
    }

    fun onPause(activity: Activity) {
        getEventBus().unregister(activity)
    }

    fun onResume(activity: Activity) {
        getEventBus().register(activity)
    }

    fun SelectDay(selectDay: Date, list: List<ResultListEntityDB>) {
        getEventBus().post(CalendarEvent(selectDay, list))
    }
    fun SetBell() {
        getEventBus().post(SetBellEvent())
    }
    fun ShowHistoryAlert() {
        getEventBus().post(ShowHistoryAlertEvent())
    }
    fun SendDetail(value: ResultListEntity) {
        getEventBus().post(SendDetailEvent(value))
    }

    /**
     * Payload posted by SelectDay: the chosen date and the result list passed with it.
     */
    class CalendarEvent(_selectDay: Date, _list: List<ResultListEntityDB>) {
        val selectDay = _selectDay
        val list = _list
    }

    class SetBellEvent()
    class ShowHistoryAlertEvent()
    class SendDetailEvent(_value: ResultListEntity) {
        val value = _value
    }
}
