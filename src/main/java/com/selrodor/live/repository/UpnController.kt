/*
 * Decides whether a cue tone should open an interactive UPN, and tells a listener how to show it
 * as images, a map or a web page with action buttons. startUpn hands the first UPN entry that
 * matches the tone to showUpn. showUpn sends that UPN's content to the listener and only then
 * records it as current, and button clicks are resolved against that current UPN. For auto-swiping
 * image sets, a Handler on the creating thread's looper posts a repeating delayed message that
 * asks the listener for the next image.
 */
package com.selrodor.live.repository

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.bralavel.CueToneMatcher
import app.util.IntentFactory
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUETone
import com.selrodor.live.model.upn.CUEUpn
import com.selrodor.live.model.upn.CUEUpnButton

class UpnController(private val listener: UpnListener) : LifecycleObserver {

    /**
     * Set only after showUpn accepts the UPN's type; onButtonClicked requires it to be non-null.
     */
    private var currentUpn: CUEUpn? = null
    /**
     * Created only for auto-swiping image UPNs; while it is null, restartAutoSwipe and release do
     * nothing.
     */
    private var autoSwipeHandler: AutoSwipeHandler? = null

    /**
     * Drops any pending swipe, so a full delay passes again before the next image.
     */
    fun restartAutoSwipe() {
        autoSwipeHandler?.scheduleNextSwipe()
    }

    /**
     * Runs on ON_DESTROY of the observed lifecycle and clears pending messages, so the handler
     * stops calling the listener.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun release() {
        autoSwipeHandler?.removeCallbacksAndMessages(null)
    }

    fun startUpn(data: CUEData, tone: CUETone): Boolean {
        // Returns false while a UPN is set. A UPN that fails to show is dropped, so later ones
        // still show.
        if (currentUpn != null) return false
        // Only tones of type 1 can start a UPN.
        if (tone.type != 1) return false
        // Throws if the data has no services or no UPN list.
        val upns = data.services!!.upns!!
        for (upn in upns) {
            // The first matching entry wins; if showUpn rejects it, later matches are not tried.
            if (CueToneMatcher.matchesTone(upn, tone)) {
                return showUpn(upn.upn)
            }
        }
        return false
    }

    private fun showUpn(upn: CUEUpn): Boolean {
        val type = upn.type ?: return false
        when (type) {
            "Image" -> {
                val images = upn.images ?: return false
                if (upn.isAutoSwipe) {
                    autoSwipeHandler = AutoSwipeHandler(upn.autoSwipeDuration)
                }
                listener.prepareImages(images)
                // Only auto-swiping image sets have a handler
                autoSwipeHandler?.scheduleNextSwipe()
            }
            "Map View" -> {
                listener.prepareMap(upn.lat, upn.lng, upn.locationTitle, upn.locationSubtitle)
            }
            "Web View" -> {
                val url = upn.url
                // isEmpty is true for both null and "", so the url!! below cannot throw.
                if (TextUtils.isEmpty(url)) return false
                listener.prepareWebview(url!!)
            }
            else -> return false
        }
        // The UPN is kept, and its buttons prepared, only after the type was accepted.
        currentUpn = upn
        listener.prepareButtons(upn.buttons)
        return true
    }

    fun onButtonClicked(index: Int) {
        // Throws IllegalStateException when no UPN has been shown.
        val upn = checkNotNull(currentUpn) { "UPN is not running" }
        // Returns early only when the UPN has no button list; an index outside the list throws.
        val button = upn.buttons?.get(index) ?: return
        // Unknown actions do nothing, and openUrl does nothing when no intent can be built.
        when (button.action) {
            "dismiss" -> listener.cancelUpn()
            "openMaps" -> listener.startIntent(IntentFactory.createGeoIntent(button.lat, button.lng, button.locationTitle, button.locationSubtitle))
            "openUrl" -> listener.startIntent(IntentFactory.createUrlIntent(button.url, button.title) ?: return)
        }
    }

    private fun requestNextImage() {
        listener.showNextImage()
    }

    /**
     * Inner class so that each delivered message can reach requestNextImage on the controller.
     */
    private inner class AutoSwipeHandler(private val delayMillis: Long) : Handler() {

        private val messageWhat = 1

        fun scheduleNextSwipe() {
            // Clearing first leaves at most one swipe pending, however often this is called.
            removeCallbacksAndMessages(null)
            sendEmptyMessageDelayed(messageWhat, delayMillis)
        }

        override fun handleMessage(msg: Message) {
            if (msg.what != messageWhat) return
            removeMessages(messageWhat)
            requestNextImage()
            // Re-posting after each swipe keeps the chain running until the messages are removed.
            sendEmptyMessageDelayed(messageWhat, delayMillis)
        }
    }

    interface UpnListener {
        fun cancelUpn()
        fun prepareButtons(buttons: List<CUEUpnButton>)
        fun prepareImages(images: List<String>)
        fun prepareMap(lat: Double, lng: Double, title: String?, subTitle: String?)
        fun prepareWebview(url: String)
        fun showNextImage()
        fun startIntent(intent: Intent)
    }
}
