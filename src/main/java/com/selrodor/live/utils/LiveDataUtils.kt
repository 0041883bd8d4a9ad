package com.selrodor.live.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

object LiveDataUtils {
    /**
     * Removes the observer first, so observing again (e.g. on a new view lifecycle) never
     * registers it twice.
     */
    @JvmStatic
    fun <T> reObserve(liveData: LiveData<T>, owner: LifecycleOwner, observer: Observer<in T>) {
        liveData.removeObserver(observer)
        liveData.observe(owner, observer)
    }
}
