/*
 * Base receiver that turns two trivia broadcast actions into callbacks. A cancel action calls
 * onTriviaCanceled. A complete action reads the score extras and passes them to onTriviaComplete.
 * Subclasses supply both callbacks.
 */
package com.selrodor.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class CUETriviaBroadcastReceiver : BroadcastReceiver() {
    companion object {
        @JvmField
		val ACTION_TRIVIA_CANCELED = "com.selrodor.live.TRIVIA_CANCELED"
        @JvmField
		val ACTION_TRIVIA_COMPLETE = "com.selrodor.live.TRIVIA_COMPLETE"
        @JvmField
		val EXTRA_TRIVIA_SCORE = "extra:score"
        @JvmField
		val EXTRA_TRIVIA_MAX_SCORE = "extra:max_score"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        when (intent.action) {
            ACTION_TRIVIA_CANCELED -> onTriviaCanceled()
            // Missing extras fall back to 0, so maxScore can arrive as 0.
            ACTION_TRIVIA_COMPLETE -> onTriviaComplete(
                intent.getIntExtra(EXTRA_TRIVIA_SCORE, 0),
                intent.getIntExtra(EXTRA_TRIVIA_MAX_SCORE, 0))
        }
    }

    abstract fun onTriviaCanceled()
    abstract fun onTriviaComplete(score: Int, maxScore: Int)
}
