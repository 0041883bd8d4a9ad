/*
 * Runs the trivia instructions countdown for CUETriviaInstructionsFragment. Each tick shows
 * elapsed time on the progress bar and the whole seconds left. Near the end it plays a sound and
 * strobes the camera torch. When time runs out, it swaps the fragment for the game fragment in the
 * same container.
 */
package com.selrodor.live.fragments

import android.os.CountDownTimer
import android.view.ViewGroup
import app.bralavel.SoundEffects
import com.selrodor.live.R
import com.selrodor.live.utils.SupportFragmentUtils
import java.util.concurrent.TimeUnit

internal class CountDownTicker(
    private val duration: Long,
    private val fragment: CUETriviaInstructionsFragment,
    interval: Long,
) :
    CountDownTimer(duration, interval) {

    override fun onTick(millisUntilFinished: Long) {
        // For example, with a duration of 12500 and 5000 left, progress is 7500; toSeconds
        // truncates, so 4999 ms shows as 4.
        fragment.countDownProgressBar.progress = (duration - millisUntilFinished).toInt()
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
        fragment.countDownProgressText
            .text = fragment.getString(R.string.trivia_game_instruction_countdown, seconds)
        // Ticks arrive every few milliseconds, so the fragment flags keep the sound and the strobe
        // from repeating; the strobe is skipped when the data turned off the trivia flash.
        if (millisUntilFinished <= ENDING_TRIVIA_TIMEOUT && !fragment.isEnding) {
            fragment.isEnding = true
            SoundEffects.play(1, false)
        }
        if (millisUntilFinished <= ENDING_STROBE_TIMEOUT && !fragment.isStrobing && !fragment.isTorchDisabled) {
            fragment.isStrobing = true
            fragment.cameraController.strobe(0, ENDING_STROBE_TIMEOUT, 50)
        }
    }

    override fun onFinish() {
        fragment.countDownProgressBar.progress = fragment.countDownProgressBar.max
        // Each early return skips the handoff when the fragment has lost its arguments or its
        // view, or is no longer added.
        val ar = fragment.arguments ?: return
        val view = fragment.view ?: return
        val parent = view.parent as ViewGroup
        if (!fragment.isAdded) return
        SupportFragmentUtils.replaceFragment(fragment.requireFragmentManager(), parent.id, CUETriviaGameFragment.getInstance(ar), fragment.tag, true)
    }

    companion object {
        private const val ENDING_TRIVIA_TIMEOUT = 5000L
        private const val ENDING_STROBE_TIMEOUT = 3000L
    }

}
