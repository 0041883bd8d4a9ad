/*
 * Turns a burst of FCM clicks into a status stream. Each onFcmClick posts the current time, and
 * the switchMap records it. Once ten or more recorded clicks fall within the last two seconds, it
 * clears the list and switches to the status LiveData; otherwise it switches to an empty one.
 */
package com.selrodor.live.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import app.status.StatusSourceHolder
import app.livedata.EmptyLiveData

class ClickEventViewModel : ViewModel() {

    private val clickDetector: ClickBurstDetector = ClickBurstDetector()
    private val clickTimes: MutableList<Long> = mutableListOf()
    private val fcmClick = MutableLiveData<Long>()
    private val events: LiveData<String> = Transformations.switchMap<Long, String>(fcmClick) {
        clickTimes.add(it)
        when {
            clickDetector.isBurst(clickTimes) -> {
                clickTimes.clear()
                StatusSourceHolder.getStatus()
            }
            else -> EmptyLiveData()
        }
    }

    fun getEvents() = events

    fun onFcmClick() {
        fcmClick.postValue(System.currentTimeMillis())
    }

    private class ClickBurstDetector {

        fun isBurst(clicks: List<Long>): Boolean {
            val recentClicks = clicks.filter {
                System.currentTimeMillis() - it < 2_000
            }
            // Example: ten clicks at 0 to 1.8 s, checked at 1.9 s, are all under 2000 ms old, so
            // this is a burst.
            return recentClicks.size >= 10
        }
    }
}
