/*
 * Base for tone detectors that ToneLiveData starts and stops; each reports heard tones to the
 * listener passed at construction.
 */
package com.selrodor.live.viewmodel

import com.selrodor.live.model.CUEData

abstract class ToneSource(private val callback: ToneLiveData.TriggerListener) {
    fun getCallback(): ToneLiveData.TriggerListener {
        return this.callback
    }

    abstract fun start()

    abstract fun stop()

    open fun onCueData(data: CUEData) {}

    abstract fun getSourceName(): String
}
