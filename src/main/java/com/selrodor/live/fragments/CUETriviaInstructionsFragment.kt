/*
 * Shows trivia rules with a countdown while the camera base fragment runs, then hands control to
 * the trivia game screen. CUE data updates drive it: onCUEDataUpdate finds the trivia game that
 * matches the tone, fills the sponsor image and rule labels, works out how long is left and starts
 * a CountDownTicker. The ticker reads and writes this fragment's public progress views and flags,
 * and when it finishes it replaces this fragment with the game fragment. Volume is changed in
 * onResume and handed back in onPause, and onDetach cancels the timer and stops sounds.
 */
package com.selrodor.live.fragments

import analytics.Analytics
import analytics.AnalyticsEvent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import app.bralavel.CueToneMatcher
import app.bralavel.SoundEffects
import app.bralavel.VolumeUtils
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUETone
import com.selrodor.live.model.trivia.TriviaRules
import com.facebook.drawee.view.SimpleDraweeView

class CUETriviaInstructionsFragment : BaseCameraFragment() {

    private lateinit var sponsorImage: SimpleDraweeView

    private lateinit var titleLabel: TextView
    private lateinit var bodyRightFirstLabel: TextView
    private lateinit var bodyRightSecondLabel: TextView
    private lateinit var bodyRightThirdLabel: TextView
    private lateinit var bodyLeftFirstLabel: TextView
    private lateinit var bodyLeftSecondLabel: TextView
    private lateinit var bodyLeftThirdLabel: TextView

    /**
     * Public so CountDownTicker can update them on each tick.
     */
    lateinit var countDownProgressText: TextView
    lateinit var countDownProgressBar: ProgressBar
    /**
     * Holds the running ticker so a later data update or detach can cancel it.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Keeps what VolumeUtils returned, so onPause and onResume can pass it back and forth; -1 is
     * the value before the first resume.
     */
    private var previousVolume = -1

    /**
     * Set by CountDownTicker; nothing here clears isStrobing or isEnding, so the strobe and the
     * ending sound each fire at most once per fragment instance.
     */
    var isStrobing: Boolean = false
    var isEnding: Boolean = false
    var isTorchDisabled: Boolean = false

    override fun isToneRequired(): Boolean {
        return true
    }

    override fun isRunning(): Boolean {
        return true
    }

    override fun getCameraType(): Int {
        return -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        return inflater.inflate(R.layout.cue_fragment_trivia_instructions, container, false)
    }

    /**
     * Cancelling first stops the ticker from calling back into a fragment that is no longer
     * attached, and stopAll silences the sound the ticker may have started.
     */
    override fun onDetach() {
        resetCountDown()
        SoundEffects.stopAll()
        super.onDetach()
    }

    override fun onPause() {
        previousVolume = VolumeUtils.restoreVolume(requireContext(), previousVolume)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        previousVolume = VolumeUtils.ensureComfortableVolume(requireContext())
    }

    private fun resetCountDown() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    private fun startCountDown(duration: Long) {
        val name = if (tone.isDemo) "trivia_demo" else "trivia"
        Analytics.track(requireContext(), AnalyticsEvent.AnalyticsEventBuilder(name)
            .param("trigger", tone.trigger)
            .build())
        // Each new data update restarts the countdown instead of running a second timer alongside
        // the first.
        resetCountDown()

        // The ticker sets progress to elapsed milliseconds, so a max of the full duration makes
        // the bar fill from empty to full.
        countDownProgressBar.max = duration.toInt()
        // Set secondary background
        countDownProgressBar.secondaryProgress = duration.toInt()

        // Ticks every 5 milliseconds, the CountDownTimer interval.
        val ticker = CountDownTicker(duration, this, COUNT_DOWN_INTERVAL.toLong())

        ticker.start()
        countDownTimer = ticker
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sponsorImage = view.findViewById(R.id.sponsor_image)
        titleLabel = view.findViewById(R.id.instructionalview_title)
        bodyRightFirstLabel = view.findViewById(R.id.instructionalview_bodyright1)
        bodyRightSecondLabel = view.findViewById(R.id.instructionalview_bodyright2)
        bodyRightThirdLabel = view.findViewById(R.id.instructionalview_bodyright3)
        bodyLeftFirstLabel = view.findViewById(R.id.instructionalview_bodyleft1)
        bodyLeftSecondLabel = view.findViewById(R.id.instructionalview_bodyleft2)
        bodyLeftThirdLabel = view.findViewById(R.id.instructionalview_bodyleft3)
        countDownProgressBar = view.findViewById(R.id.instructionalview_progress)
        countDownProgressText = view.findViewById(R.id.instructionalview_progress_text)
        view.findViewById<View>(R.id.instructionalview_progress_container).visibility = View.VISIBLE
    }

    /**
     * Runs on every CUE data update, so the flash setting and the countdown follow the latest
     * data.
     */
    override fun onCUEDataUpdate(cueData: CUEData) {
        isTorchDisabled = cueData.disableTriviaFlash
        // Uses the first matching game; null services or no match leave the screen unchanged and
        // start no countdown.
        val game = cueData.services?.triviaGames?.firstOrNull { CueToneMatcher.matchesTone(it, tone) }
        if (game != null) {
            sponsorImage.setImageURI(game.sponsorImageURL)
            loadRules(game.triviaRules)
            val delay = CueToneMatcher.getTimeOffset(game, tone.trigger, tone.detectionLatency)
            // Time left is the rules display time minus what has already passed since the tone and
            // the offset. For example, a tone 2000 ms ago, a delay of 500 and a display time of
            // 15000 give 12500 ms. A result of zero or less makes CountDownTimer finish at once.
            startCountDown(tone.timestamp - System.currentTimeMillis() - delay + game.rulesDisplayDuration)
        }
    }

    /**
     * Each label takes the remote text when it is present, or else the bundled string, so null
     * rules show every default.
     */
    private fun loadRules(rules: TriviaRules?) {
        titleLabel.text = rules?.title ?: getString(R.string.trivia_game_instruction_title)
        bodyRightFirstLabel.text = rules?.bodyRight1 ?: getString(R.string.trivia_game_instruction_01)
        bodyRightSecondLabel.text = rules?.bodyRight2 ?: getString(R.string.trivia_game_instruction_02)
        bodyRightThirdLabel.text = rules?.bodyRight3 ?: getString(R.string.trivia_game_instruction_03)
        bodyLeftFirstLabel.text = rules?.bodyLeft1 ?: getString(R.string.InstructionalViewBodyLeft1)
        bodyLeftSecondLabel.text = rules?.bodyLeft2 ?: getString(R.string.InstructionalViewBodyLeft2)
        bodyLeftThirdLabel.text = rules?.bodyLeft3 ?: getString(R.string.InstructionalViewBodyLeft3)
    }

    companion object {
        private val TAG = CUETriviaInstructionsFragment::class.java.simpleName.substring(0, 23)

        private const val COUNT_DOWN_INTERVAL = 5

        private const val ENDING_STROBE_TIMEOUT = 3000L
        private const val ENDING_TRIVIA_TIMEOUT = 5000L

        @JvmStatic
        fun newInstance(tone: CUETone): CUETriviaInstructionsFragment {
            val fragment = CUETriviaInstructionsFragment()

            // onFinish passes these same arguments to CUETriviaGameFragment.getInstance, so the
            // game fragment receives this tone.
            val arguments = Bundle(1)
            arguments.putParcelable("cue:tone", tone)

            fragment.arguments = arguments
            return fragment
        }
    }
}
