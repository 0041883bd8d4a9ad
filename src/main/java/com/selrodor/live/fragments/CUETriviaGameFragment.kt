/*
 * Runs a timed trivia round that starts when a matching tone is detected. It then replays a fixed
 * timeline for each question: a gap screen, a countdown question screen and a two-second result
 * phase. onCUEDataUpdate picks the game, and startGame with scheduleInitQuestion places the player
 * at the right point of that timeline. From there, QuestionTimer ticks, onQuestionTimeout and
 * mNextQuestionTask move through the questions on the main Handler. finishGame submits the total
 * through ScoreViewModel, and the two LiveData observers turn the winner result and the form
 * result into the text of the submit/claim button.
 */
package com.selrodor.live.fragments

import analytics.Analytics
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selrodor.live.CUETriviaBroadcastReceiver
import com.selrodor.live.R
import com.selrodor.live.TriviaGameListener
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.trivia.TriviaGame
import com.selrodor.live.repository.ScoreRepository
import com.selrodor.live.utils.LiveDataUtils
import com.selrodor.live.utils.SupportFragmentUtils
import com.selrodor.live.viewmodel.ScoreViewModel
import app.trivia.binding.TriviaFormBinding
import app.trivia.binding.TriviaGameBinding
import app.trivia.binding.TriviaGapBinding
import app.trivia.binding.TriviaHeaderBinding
import app.trivia.binding.TriviaRootBinding
import app.bralavel.CueToneMatcher
import app.bralavel.BralaVelUtils
import app.bralavel.SoundEffects
import app.bralavel.TriviaShare
import app.bralavel.VolumeUtils
import app.util.LinkUtils
import java.util.Random
import kotlin.math.abs

class CUETriviaGameFragment : BaseCameraFragment() {

    override fun isRunning() = true

    private lateinit var binding: TriviaGameBinding

    override fun getCameraType(): Int = -1

    private var mCueData: CUEData? = null
    private var mQuestionTitles: Array<String> = arrayOf()
    private var mTriviaGame: TriviaGame? = null
    /**
     * Timestamp of the detected tone; every phase of the timeline is measured from this value plus
     * mStartDelay.
     */
    private var mTriggerTime: Long = 0
    /**
     * Rules display time left after the tone's offset is removed; the first question title starts
     * this long after mTriggerTime.
     */
    private var mStartDelay: Long = 0
    /**
     * Index of the tapped answer, or NOT_SELECTED_ANSWER; while it is unset, the live question
     * score keeps shrinking.
     */
    private var mSelectedAnswer = NOT_SELECTED_ANSWER
    private var mCurrentQuestion = INVALID_QUESTION_NUMBER
    /**
     * Points the current question is worth right now; it freezes at the value it had when an
     * answer was first selected.
     */
    private var mQuestionScore = 0
    /**
     * Points for answering instantly; startGame replaces the 1000 default with the game's value.
     */
    private var mQuestionMaxScore = 1000
    private var mTotalScore = 0
    /**
     * Index into VIBRATION_TIMEOUTS of the next buzz due in this question; nextQuestion resets it
     * to 0.
     */
    private var mNextVibration = 0
    /**
     * Set once the closing strobe has started for this question, so onTimeExpiring runs at most
     * once per question.
     */
    private var mEnding = false
    private var mScoreViewModel: ScoreViewModel? = null
    private var mCountDownTimer: CountDownTimer? = null
    private var mListener: TriviaGameListener? = null
    private val mMainHandler = Handler(Looper.getMainLooper())
    /**
     * Null until a submit result arrives; getResultMessage and gotoPrize treat null as undecided.
     */
    private var mWinner: Boolean? = null
    /**
     * Whether the contact form was accepted, as reported by formResults.
     */
    private var mSubmitted = false;
    private var mLoadingTimer: CountDownTimer? = null
    /**
     * Volume value handed back by ensureComfortableVolume and passed to restoreVolume on pause; -1
     * until the first resume.
     */
    private var mPreviousVolume = -1

    /**
     * Reads mCurrentQuestion when it runs, not when it is created, so each post moves one question
     * past the current one.
     */
    private val mNextQuestionTask = Runnable { nextQuestion(mCurrentQuestion + 1) }

    /**
     * Puts the winner or loser title, with the rank, on the result form and hides the loading
     * message and dots. A null before any rank has arrived is shown as a generic error.
     */
    private val mWinnerObserver = Observer<ScoreRepository.SubmitResult> { result ->
        // Once the rank is in, a null is onStart's clearSubmit dropping it, not a failed submit.
        if (result == null && mWinner != null) return@Observer
        if (result == null) {
            Log.w(TAG, "score result null")
            displayErrorMessage(getString(R.string.cue_generic_error_message))
            return@Observer
        }

        val winner = result.winner
        mWinner = winner
        val title = if (winner!!) mTriviaGame!!.resultViewTitleWinner else mTriviaGame!!.resultViewTitleLoser
        binding.triviaQuestion.form.mainMessage.text = TriviaShare.buildResultTitle(requireContext(), mCueData!!, title, result.rank)
        refreshFormButtonText()
        binding.triviaQuestion.form.messageLabel.visibility = View.GONE
        binding.triviaQuestion.form.loadingDots.visibility = View.GONE
    }

    /**
     * Re-enables the button that submitForm disabled and stores whether the form went through; a
     * null is treated as not submitted.
     */
    private val mFormDataObserver = Observer<Boolean> { submitted ->
        binding.triviaQuestion.form.form.submitButton.isEnabled = true
        mSubmitted = submitted ?: false
        refreshFormButtonText()
    }

    /**
     * Keeps the button disabled after a successful submit until the winner is known, because
     * gotoPrize does nothing while mWinner is null.
     */
    private fun refreshFormButtonText() {
        val textId = getResultMessage(mSubmitted, mWinner)
        val disableSubmitButton = mSubmitted && mWinner == null
        binding.triviaQuestion.form.form.submitButton.isEnabled = !disableSubmitButton
        binding.triviaQuestion.form.form.submitButton.setText(textId)
    }

    private fun resetLoadingTimes() {
        mLoadingTimer?.cancel()
        mLoadingTimer = null
    }

    private fun resetCountDown() {
        mCountDownTimer?.cancel()
        mCountDownTimer = null
    }

    /**
     * Removing every pending Handler message keeps queued showQuestion, launchQuestionTimer and
     * next-question posts from touching the view after detach. The timers are cancelled for the
     * same reason.
     */
    override fun onDetach() {
        mListener = null
        mTriviaGame = null
        mMainHandler.removeCallbacksAndMessages(null)
        mScoreViewModel?.clearForm()
        SoundEffects.stopAll()
        resetCountDown()
        resetLoadingTimes()
        super.onDetach()
    }

    override fun onPause() {
        // Gives the volume back before the fragment leaves the screen; onResume raises it again.
        mPreviousVolume = VolumeUtils.restoreVolume(requireContext(), mPreviousVolume)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mPreviousVolume = VolumeUtils.ensureComfortableVolume(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mQuestionTitles = resources.getStringArray(R.array.trivia_question_titles)
        // Also runs from onActivityCreated; ViewModelProvider(this) returns the same
        // ScoreViewModel for this fragment on both calls.
        initViewModelAndObservers()
        setupListeners()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = TriviaGameBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViewModelAndObservers()
    }

    override fun onStart() {
        super.onStart()
        // Clears any stale submit result when the fragment starts again; mWinnerObserver ignores
        // the null this produces once a winner is known.
        mScoreViewModel?.clearSubmit()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mListener = SupportFragmentUtils.getOptionalListener(this, TriviaGameListener::class.java)
    }

    override fun onBackPressed(): Boolean {
        goBack()
        return true
    }

    override fun isToneRequired() = true
    /**
     * Stores every new CUEData, but starts a game only while the fragment is visible and none is
     * running yet. Only the first game in the list that matches the current tone is started.
     */
    override fun onCUEDataUpdate(cueData: CUEData) {
        super.onCUEDataUpdate(cueData)

        val services = cueData.services ?: return
        val (_, _, triviaGames) = services

        mCueData = cueData
        if (!isVisible || mTriviaGame != null) return

        val tone = tone
        if (triviaGames == null) return

        triviaGames.find {
            CueToneMatcher.matchesTone(it, tone)
        }?.also {
            // The delay is the rules display time minus how late the tone was detected. For
            // example, 5000 ms of rules and a 1200 ms offset give a start delay of 3800 ms.
            val offset = CueToneMatcher.getTimeOffset(it, tone.trigger, tone.detectionLatency)
            startGame(it, tone.timestamp, it.rulesDisplayDuration - offset)
        }
    }

    /**
     * Hooks the submit and form LiveData to this fragment's lifecycle through
     * LiveDataUtils.reObserve.
     */
    private fun initViewModelAndObservers() {
        mScoreViewModel = ViewModelProvider(this).get(ScoreViewModel::class.java)
        mScoreViewModel?.let {
            LiveDataUtils.reObserve(it.submitResults, this, mWinnerObserver)
            LiveDataUtils.reObserve(it.formResults, this, mFormDataObserver)
        }
    }

    /**
     * Clears the per-game score and selection state and applies the game's colours and sponsor
     * image before the timeline is scheduled.
     */
    private fun startGame(triviaGame: TriviaGame, triggerTime: Long, delay: Long) {
        Log.d(TAG, "now = " + System.currentTimeMillis())
        Log.d(TAG, "trigger time = $triggerTime")
        Log.d(TAG, "delay = $delay")

        mTriviaGame = triviaGame
        mTriggerTime = triggerTime
        mStartDelay = delay
        mQuestionMaxScore = TriviaShare.getTriviaPoints(triviaGame)
        mCurrentQuestion = INVALID_QUESTION_NUMBER
        mSelectedAnswer = NOT_SELECTED_ANSWER
        mTotalScore = 0
        initColors()
        prepareGap()
        scheduleInitQuestion()
    }

    /**
     * A colour of -1 in the game means unset, so the colour from the layout stays.
     */
    private fun initColors(): TriviaRootBinding {
        binding.triviaQuestion.apply {
            mTriviaGame?.let { if (it.xButtonColor != -1) DrawableCompat.setTint(header.close.drawable, it.xButtonColor) }
            mTriviaGame?.let { if (it.navBarColor != -1) DrawableCompat.setTint(header.header.background, it.navBarColor) }
            mTriviaGame?.let { if (it.selectedAnswerColor != -1) mainContent.answers.setSelectedColor(it.selectedAnswerColor) }
        }
        return binding.triviaQuestion
    }

    private fun initCountDownColors(): TriviaRootBinding {
        binding.triviaQuestion.apply {
            mTriviaGame?.let { if (it.timerViewColorNormal != -1) header.countdown.setBackgroundColor(it.timerViewColorNormal) }
            mTriviaGame?.let { if (it.timerViewColorForeground != -1) header.countdown.setProgressColor(it.timerViewColorForeground) }
            mTriviaGame?.let { if (it.timerViewColorExpiring != -1) header.countdown.setTimeExpiringColor(it.timerViewColorExpiring) }
        }
        return binding.triviaQuestion
    }

    private fun prepareGap() {
        // The sponsor image, when present, is shown on the gap screen between questions.
        mTriviaGame?.sponsorImageURL?.let {
            binding.triviaQuestionGap.logo.setImageURI(it)
        }
    }

    // Catches up with a game already in progress by skipping the phases that have elapsed
    private fun scheduleInitQuestion() {
        // The timeline for each question is: title gap, then question, then a 2000 ms result.
        // Question 0 also has one extra second before its timer starts.
        val titleDuration = mTriviaGame!!.questionTitleDisplayDuration
        val questionDuration = mTriviaGame!!.questionDisplayDuration
        mCurrentQuestion = 0
        // Milliseconds since the first title phase was due to begin; this is negative while the
        // rules are still showing.
        var delta = System.currentTimeMillis() - mTriggerTime - mStartDelay
        if (delta < titleDuration) {
            showGapLayout()
            Log.d(TAG, "Start from beginning: $delta")

            // Here delta is below titleDuration, so this wait is exactly the time left until the
            // title phase ends. For example, titleDuration 3000 and delta 1200 give a wait of 1800
            // ms.
            mMainHandler.postDelayed({ showQuestion(questionDuration.toInt()) }, abs(delta - titleDuration))
            return
        }
        Log.d(TAG, "Skip initial question delay: $delta")
        // Walks the timeline one question at a time, taking away each finished phase from delta.
        // For example, with title 3000, question 10000 and delta 14500: 14500−3000−1000 = 10500,
        // which is more than 10000. Then 10500−10000 = 500, which is within the 2000 ms result
        // phase, so onQuestionTimeout(1500) runs.
        while (delta > 0) {
            if (delta <= titleDuration) {
                Log.d(TAG, "Sponsor view for question: $mCurrentQuestion")
                showGapLayout()
                mMainHandler.postDelayed({ showQuestion(questionDuration.toInt()) }, titleDuration - delta)
                return
            }
            delta -= titleDuration
            if (mCurrentQuestion == 0) {
                // Takes off the extra second that showQuestion waits before starting question 0's
                // timer.
                delta -= 1000
            }
            Log.d(TAG, "Skip sponsor view: $delta")
            if (delta <= questionDuration) {
                Log.d(TAG, "Show question: $mCurrentQuestion for ${questionDuration - delta}")
                showQuestion((questionDuration - delta).toInt())
                return
            }
            delta -= questionDuration
            Log.d(TAG, "Skip question $mCurrentQuestion: $delta")
            // The player joined during the result phase, so the result is shown with no answer
            // selected, and the rest of the 2000 ms becomes the cool-down.
            if (delta <= 2000) {
                Log.d(TAG, "Show question $mCurrentQuestion result: ${2000 - delta}")
                onQuestionTimeout(2000 - delta)
                return
            }
            delta -= 2000
            Log.d(TAG, "Skip question $mCurrentQuestion result: $delta")
            mCurrentQuestion++
            // Past the last question's result, the game is over.
            if (mCurrentQuestion >= mTriviaGame!!.questions.size) {
                finishGame()
                return
            }
        }
    }

    /**
     * Pops every back stack entry up to and including the first one, and runs the pop at once
     * rather than queuing it.
     */
    private fun goBack() {
        if (isRunning) {
            sendCancelBroadcast()
        }

        val fragmentManager = requireFragmentManager()
        val entry = fragmentManager.getBackStackEntryAt(0)
        fragmentManager.popBackStack(entry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentManager.executePendingTransactions()
    }

    /**
     * Waits out the gap for questionNumber. The question's start time is (n+1) title phases, n
     * question phases, n result phases, plus the one-second lead-in after question 0. For example,
     * with title 3000, question 10000 and n=1, that is 6000+10000+2000+1000 = 19000 ms. At 17500
     * ms, delta is −1500, so the question appears after 1500 ms.
     */
    private fun scheduleSponsorView(questionNumber: Int) {
        val initialTime = (questionNumber + 1) * mTriviaGame!!.questionTitleDisplayDuration
        val questionTime = questionNumber * mTriviaGame!!.questionDisplayDuration
        val questionResultTime = (questionNumber * 2000).toLong()
        val startQuestionDelay = if (questionNumber > 0) 1000L else 0L
        val delta = System.currentTimeMillis() - mTriggerTime - mStartDelay - initialTime - questionTime -
                questionResultTime - startQuestionDelay
        Log.d(TAG, "Sponsor view delay: $delta")
        mMainHandler.postDelayed({ showQuestion(mTriviaGame!!.questionDisplayDuration.toInt()) }, abs(delta))
    }


    private fun showGapLayout(): TriviaGapBinding {
        if (isAdded) {
            binding.triviaQuestionGap.apply {
                score.setScore(mTotalScore)
                questionNumber.text = getString(R.string.trivia_question_number_template, mCurrentQuestion + 1)
                // There are fewer question titles than questions in some games, so indexes past
                // the array use a shared fallback title.
                questionTitle.text = if (mCurrentQuestion < mQuestionTitles.size) mQuestionTitles[mCurrentQuestion] else getString(R.string.trivia_question_title_more)

                binding.triviaQuestion.layout.visibility = View.GONE
                layout.visibility = View.VISIBLE
            }
        }
        return binding.triviaQuestionGap
    }

    // 문제 정의 화면
    private fun showQuestion(questionRemaining: Int): TriviaRootBinding {
        // questionRemaining is less than the full duration when joining late. The progress bar
        // then starts partly filled; for example, 10000 ms total with 6000 ms remaining starts at
        // 4000.
        if (isAdded) {
            val triviaContent = mTriviaGame!!.questions[mCurrentQuestion]
            val questionDuration = mTriviaGame!!.questionDisplayDuration.toInt()

            binding.triviaQuestion.apply {
                header.countdown.apply {
                    max = questionDuration
                    // Three quarters of the time remaining; for example, 8000 ms remaining gives
                    // 6000.
                    timeExpiringTimeout = (questionRemaining * COUNT_DOWN_EXPIRING_SECTION).toInt()
                    progress = questionDuration - questionRemaining
                    secondaryProgress = questionDuration
                }
                mainContent.apply {
                    questionNumber.text = getString(R.string.trivia_question_number_template, mCurrentQuestion + 1)
                    question.text = triviaContent.question
                    answers.setAnswers(triviaContent.answers)
                }
                layout.visibility = View.VISIBLE
            }

            binding.triviaQuestionGap.layout.visibility = View.GONE
            // Question 0 shows one second before its timer starts; the catch-up maths in
            // scheduleInitQuestion and scheduleSponsorView counts this second.
            if (mCurrentQuestion == 0) {
                mMainHandler.postDelayed({ launchQuestionTimer(questionRemaining) }, 1000)
            } else {
                launchQuestionTimer(questionRemaining)
            }
        }
        return binding.triviaQuestion
    }

    /**
     * A missing CUEData is only logged to Analytics. The timer still starts, only the flash is
     * skipped.
     */
    private fun launchQuestionTimer(questionRemaining: Int) {
        if (mCueData == null) {
            Analytics.track(requireContext(), "Trivia: CUEData is not ready yet")
        }
        mCueData?.let {
            if (!it.disableTriviaFlash) {
                cameraController.flashGreen()
            }
        }
        SoundEffects.play(2, true)
        startCountDown(questionRemaining.toLong())
    }

    /**
     * miliTime is the time left and questionDuration is the full question duration, as passed by
     * QuestionTimer.
     */
    fun updateQuestionProgress(miliTime: Long, questionDuration: Long): TriviaRootBinding {
        // Called by QuestionTimer on every 5 ms tick with the milliseconds left. It updates the
        // score, the progress bar, the vibrations and the closing strobe.
        if (isAdded) {
            mQuestionScore = calculateQuestionScore(miliTime, questionDuration)
            binding.triviaQuestion.apply {
                header.countdown.progress = (questionDuration - miliTime).toInt()
                // Each threshold in VIBRATION_TIMEOUTS fires once, in order, as the time left
                // drops to it. If a tick jumps past several thresholds, they fire on the ticks
                // that follow, one per tick.
                if ((mNextVibration < VIBRATION_TIMEOUTS.size) && (VIBRATION_TIMEOUTS[mNextVibration] >= miliTime)) {
                    BralaVelUtils.vibrate(requireContext())
                    mNextVibration++
                }
                // show ending components
                if (ENDING_ANSWER_TIMEOUT >= miliTime && !mEnding) {
                    onTimeExpiring()
                }
                // After a selection, the header keeps the score frozen at tap time and no longer
                // follows the countdown.
                if (mSelectedAnswer == NOT_SELECTED_ANSWER) {
                    header.score.setScore(mQuestionScore)
                }
            }
        }
        return binding.triviaQuestion
    }

    /**
     * The score falls off linearly with time left. For example, 1000 max points with 4000 of 10000
     * ms left gives 400. Once an answer is selected the stored value is returned unchanged.
     */
    private fun calculateQuestionScore(miliTime: Long, questionDuration: Long): Int {
        if (mSelectedAnswer == NOT_SELECTED_ANSWER) mQuestionScore = (mQuestionMaxScore.toFloat() * miliTime / questionDuration).toInt()
        return mQuestionScore
    }

    /**
     * Strobes the flash for the last ENDING_ANSWER_TIMEOUT ms, unless trivia flashes are turned
     * off in CUEData.
     */
    private fun onTimeExpiring() {
        if (!mCueData!!.disableTriviaFlash) {
            cameraController.strobe(0, ENDING_ANSWER_TIMEOUT.toLong(), ENDING_STROBE_PERIOD)
        }
        mEnding = true
    }

    /**
     * Shows the result of the current question, then posts the next question after coolDown ms.
     * The normal path uses 2000, and the catch-up path uses whatever is left of that phase.
     */
    fun onQuestionTimeout(coolDown: Long): TriviaHeaderBinding {
        if (isAdded) {
            cameraController.resetFlash()
            val contents = mTriviaGame!!.questions
            // A question number past the last one ends the game.
            if (mCurrentQuestion >= contents.size) {
                finishGame()
                return binding.triviaQuestion.header
            }

            binding.triviaQuestion.header.apply {
                countdown.progress = countdown.max
                val correctAnswer = contents[mCurrentQuestion].correctAnswer

                // No selection counts as wrong, since NOT_SELECTED_ANSWER is compared against the
                // correct answer.
                if (correctAnswer != mSelectedAnswer) {
                    onIncorrectAnswer()
                    score.setScore(0)
                } else {
                    mTotalScore += mQuestionScore
                    onCorrectAnswer()
                }

                // Resets to full points so that the next question's score starts from the top.
                mQuestionScore = mQuestionMaxScore
                binding.triviaQuestion.mainContent.answers.showAnswerResult(mSelectedAnswer, correctAnswer)
            }
            mMainHandler.postDelayed(mNextQuestionTask, coolDown)
        }
        return binding.triviaQuestion.header
    }


    private fun onCorrectAnswer() {
        if (!mCueData!!.disableTriviaFlash) cameraController.flashGreen()
        SoundEffects.play(3, false)
    }

    private fun onIncorrectAnswer() {
        if (!mCueData!!.disableTriviaFlash) cameraController.flashRed()
        SoundEffects.play(4, false)
    }

    /**
     * Resets the per-question state before checking for the end. Once the last question is past,
     * the results form opens instead of another gap.
     */
    private fun nextQuestion(questionNumber: Int) {
        if (!isAdded) return

        initCountDownColors()
        mNextVibration = 0
        mEnding = false
        mSelectedAnswer = NOT_SELECTED_ANSWER
        mCurrentQuestion = questionNumber
        mQuestionScore = mQuestionMaxScore
        if (mCurrentQuestion >= mTriviaGame!!.questions.size) {
            finishGame()
            return
        }

        showGapLayout()
        scheduleSponsorView(mCurrentQuestion)
    }

    /**
     * Swaps the question view for the results form, submits mTotalScore with the winner count, and
     * sends the completion broadcast.
     */
    private fun finishGame(): TriviaRootBinding {
        binding.triviaQuestion.apply {
            if (isAdded) {
                mainContent.root.visibility = View.GONE
                form.root.visibility = View.VISIBLE
                cameraController.stopFlash()
                cameraController.flashRed()
                header.countdown.stopCountdown()
                refreshFormButtonText()
                // Seeded from the clock, so the loading message can vary between games.
                val rnd = Random(System.currentTimeMillis())
                val titles = resources.getStringArray(R.array.trivia_loading_messages)
                form.messageLabel.text = titles[rnd.nextInt(titles.size)]
                form.messageLabel.visibility = View.VISIBLE
                form.loadingDots.visibility = View.VISIBLE

                header.countdown.max = DUMB_COUNT_DOWN_PROGRESS
                header.countdown.progress = DUMB_COUNT_DOWN_PROGRESS
                // Clears mCountDownTimer, and with it the answer listener ignores further taps.
                resetCountDown()
                header.score.setScore(mTotalScore)
                form.mainMessage.text = mTriviaGame!!.resultViewTitleCalculating

                val isLiveMatch = tone.id == 0 // 'id' 0 means live matching
                // The submit result comes back through mWinnerObserver, which fills in the title
                // and rank.
                mScoreViewModel!!.submitTrivia(mCueData!!, mTriviaGame!!.service, isLiveMatch, mTotalScore, mTriviaGame!!.numberOfWinners)
                form.form.scrollView.visibility = View.VISIBLE
                form.hyperlink.visibility = View.VISIBLE
                form.hyperlink.movementMethod = LinkMovementMethod.getInstance()
                form.hyperlink.text = Html.fromHtml(mCueData!!.triviaHyperLinkText)
                LinkUtils.disableUrlUnderlines(form.hyperlink)
                sendCompletedBroadcast()
                startLoadingTimer()
            }
        }
        return binding.triviaQuestion
    }

    /**
     * Runs a countdown bar and animated dots for rankQueryDelayTime ms while the rank is fetched.
     */
    private fun startLoadingTimer() {
        resetLoadingTimes()
        initCountDownColors()
        val duration = mCueData!!.rankQueryDelayTime.toInt()
        binding.triviaQuestion.header.countdown.apply {
            max = duration
            secondaryProgress = duration
        }
        mLoadingTimer = object : CountDownTimer(duration.toLong(), COUNT_DOWN_INTERVAL.toLong()) {
            override fun onTick(millisUntilFinished: Long) {
                // Steps every 500 ms and cycles through 4 values. For example, 1700 ms left gives
                // 3, which means 0 dots; 1200 gives 1 dot; 700 gives 2 dots; 200 gives 3 dots.
                val dotsCount = (millisUntilFinished / LOADING_RESULT_INTERVAL).toInt() % DOTS_NUMBER
                // A new CharArray holds NUL characters, which are replaced with dots to build a
                // string of the required length.
                val dotString = String(CharArray(DOTS_NUMBER - dotsCount - 1)).replace('\u0000', '.')
                binding.triviaQuestion.form.loadingDots.text = dotString
                binding.triviaQuestion.header.countdown.apply {
                    progress = (duration - millisUntilFinished).toInt()
                }
            }

            override fun onFinish() {
                SoundEffects.stopAll()
                binding.triviaQuestion.header.countdown.progress = binding.triviaQuestion.header.countdown.max
            }
        }.start()
    }

    /**
     * Cancels any running question timer first, so at most one QuestionTimer ticks at a time.
     */
    private fun startCountDown(questionRemaining: Long) {
        resetCountDown()
        val questionDuration = mTriviaGame!!.questionDisplayDuration.toInt()
        mCountDownTimer = QuestionTimer(questionRemaining, this, questionDuration).start()
    }

    /**
     * Reports the final score and the highest possible score through LocalBroadcastManager on the
     * application context.
     */
    private fun sendCompletedBroadcast() {
        val intent = Intent(CUETriviaBroadcastReceiver.ACTION_TRIVIA_COMPLETE)

        intent.putExtra(CUETriviaBroadcastReceiver.EXTRA_TRIVIA_SCORE, mTotalScore)
        intent.putExtra(CUETriviaBroadcastReceiver.EXTRA_TRIVIA_MAX_SCORE, maxScore)

        LocalBroadcastManager.getInstance(requireContext().applicationContext).sendBroadcast(intent)
    }

    private fun sendCancelBroadcast() {
        val intent = Intent(CUETriviaBroadcastReceiver.ACTION_TRIVIA_CANCELED)
        LocalBroadcastManager.getInstance(requireContext().applicationContext).sendBroadcast(intent)
    }

    /**
     * The submit button's behaviour depends on the state: it submits the form first, and once the
     * form is accepted it opens the prize.
     */
    private fun setupListeners() {
        binding.triviaQuestion.apply {
            form.form.submitButton.setOnClickListener {
                if (mSubmitted) {
                    gotoPrize()
                } else {
                    submitForm()
                }
            }
            header.close.setOnClickListener { v: View? ->
                mListener?.onTriviaGameCanceled()
                goBack()
            }
            mainContent.answers.setOnAnswerViewListener { answer ->
                if (mCountDownTimer == null) return@setOnAnswerViewListener
                mSelectedAnswer = answer
                header.score.setScore(mQuestionScore)
                mainContent.answers.selectAnswer(answer)
            }
        }
    }

    /**
     * Does nothing until the winner is known. With no prize URL, or with that prize turned off by
     * the arguments, it only leaves the game.
     */
    private fun gotoPrize() {
        if (mWinner == null) {
            return
        }
        if (!isAdded) {
            return
        }

        val url = if (mWinner!!) {
            mTriviaGame?.winnerCouponURL.let { if (!ignoreWinnerPrize()) it else null }
        } else {
            mTriviaGame?.loserCouponURL.let { if (!ignoreLoserPrize()) it else null }
        }

        if (url == null) {
            goBack()
            return
        }

        TriviaShare.openPrizeUrl(requireContext(), url)

        if (mListener != null) {
            mListener!!.onTriviaGameEnded(mWinner!!)
        }

        goBack()
    }

    /**
     * Checks all three fields before deciding, so every invalid field shows its error at once. The
     * button stays disabled until mFormDataObserver reports back.
     */
    private fun submitForm(): TriviaFormBinding {
        binding.triviaQuestion.form.form.apply {
            val fullName = fullName.text.toString()
            val email = email.text.toString()
            val phone = phone.text.toString()
            var valid = true

            if (TextUtils.isEmpty(fullName)) {
                fullNameLayout.error = getText(R.string.trivia_form_fullname_error)
                valid = false
            } else {
                fullNameLayout.error = null
                fullNameLayout.isErrorEnabled = false
            }

            if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email)
                    .matches()
            ) {
                emailLayout.error = getText(R.string.trivia_form_email_error)
                valid = false
            } else {
                emailLayout.error = null
                emailLayout.isErrorEnabled = false
            }

            if (TextUtils.isEmpty(phone) || !Patterns.PHONE.matcher(phone).matches()) {
                phoneLayout.error = getText(R.string.trivia_form_phone_error)
                valid = false
            } else {
                phoneLayout.error = null
                phoneLayout.isErrorEnabled = false
            }

            if (valid) {
                mScoreViewModel!!.submitForm(mTriviaGame!!.service, fullName, email, phone)
                submitButton.isEnabled = false
            }
        }
        return binding.triviaQuestion.form.form
    }

    /**
     * Per-question maximum times the number of questions; for example, 1000 × 10 = 10000.
     */
    private val maxScore: Int
        get() = mQuestionMaxScore * mTriviaGame!!.questions.size

    /**
     * Picks the button label from whether the form was submitted, whether the winner is known, and
     * whether the matching prize is available. Before the outcome is known, the claim wording is
     * used only when both prizes exist. For example, a winner who has not submitted and has a
     * winner prize gets submit_and_claim.
     */
    private fun getResultMessage(submitted: Boolean, winner: Boolean?): Int {
        val winnerCouponUrl = mTriviaGame?.winnerCouponURL
        val loserCouponUrl = mTriviaGame?.loserCouponURL
        val isUndecidedWinner = winner == null // null means still undecided
        val isWinner = winner != null && winner // null means still undecided
        val hasWinnerPrize = winnerCouponUrl != null && !ignoreWinnerPrize()
        val hasLoserPrize = loserCouponUrl != null && !ignoreLoserPrize()

        return if (isUndecidedWinner && !submitted) {
            if (hasWinnerPrize && hasLoserPrize) R.string.trivia_form_result_submit_and_claim
            else R.string.trivia_form_result_submit
        } else if (isUndecidedWinner) { // submitted = true
            R.string.trivia_form_result_submitted
        } else if (isWinner && !submitted) {
            if (hasWinnerPrize) R.string.trivia_form_result_submit_and_claim
            else R.string.trivia_form_result_submit
        } else if (isWinner) { // submitted and not undecided
            if (hasWinnerPrize) R.string.trivia_form_result_claim
            else R.string.trivia_form_result_continue
        } else if (!submitted) { // Not a winner and not submitted
            if (hasLoserPrize) R.string.trivia_form_result_submit_and_claim
            else R.string.trivia_form_result_submit
        } else { // submitted and not winner
            if (hasLoserPrize) R.string.trivia_form_result_claim
            else R.string.trivia_form_result_continue
        }
    }

    /**
     * Reads the flag from whichever bundle SupportFragmentUtils finds holding the key; if no
     * bundle holds it, the default of false is used.
     */
    private fun ignoreWinnerPrize(): Boolean {
        val bundle = SupportFragmentUtils.findExtraInBundle(this, ARG_IGNORE_TRIVIA_WINNER_PRIZE)
                ?: return DEFAULT_IGNORE_TRIVIA_WINNER_PRIZE
        return bundle.getBoolean(ARG_IGNORE_TRIVIA_WINNER_PRIZE, DEFAULT_IGNORE_TRIVIA_WINNER_PRIZE)
    }

    private fun ignoreLoserPrize(): Boolean {
        val bundle = SupportFragmentUtils.findExtraInBundle(this, ARG_IGNORE_TRIVIA_LOSER_PRIZE)
                ?: return DEFAULT_IGNORE_TRIVIA_LOSER_PRIZE
        return bundle.getBoolean(ARG_IGNORE_TRIVIA_LOSER_PRIZE, DEFAULT_IGNORE_TRIVIA_LOSER_PRIZE)
    }

    /**
     * Ticks every 5 ms and passes the time left to the fragment. The 2000 ms cool-down on finish
     * matches the result phase that the scheduling maths expects.
     */
    class QuestionTimer(millisInFuture: Long, private val fragment: CUETriviaGameFragment, private val duration: Int) : CountDownTimer(millisInFuture, 5) {
        override fun onTick(millisUntilFinished: Long) {
            fragment.updateQuestionProgress(millisUntilFinished, duration.toLong())
        }

        override fun onFinish() {
            fragment.onQuestionTimeout(2000)
        }
    }

    companion object {
        const val ARG_IGNORE_TRIVIA_LOSER_PRIZE = "arg:ignore_trivia_loser_prize"
        const val ARG_IGNORE_TRIVIA_WINNER_PRIZE = "arg:ignore_trivia_winner_prize"

        private const val TAG = "CUETriviaGameFragment"

        /**
         * Fraction of the time remaining that is passed to the countdown as its expiring timeout.
         */
        const val COUNT_DOWN_EXPIRING_SECTION = .75
        private const val INVALID_QUESTION_NUMBER = -1
        private const val NOT_SELECTED_ANSWER = -1

        // Tick interval of the loading screen countdown, in milliseconds
        private const val COUNT_DOWN_INTERVAL = 5
        private const val LOADING_RESULT_INTERVAL = 500
        private const val DOTS_NUMBER = 4

        private const val DEFAULT_IGNORE_TRIVIA_WINNER_PRIZE = false
        private const val DEFAULT_IGNORE_TRIVIA_LOSER_PRIZE = false

        private const val ENDING_STROBE_PERIOD = 50
        private const val ENDING_ANSWER_TIMEOUT = 3000
        /**
         * Milliseconds left at which the phone buzzes, listed in falling order as
         * updateQuestionProgress expects.
         */
        private val VIBRATION_TIMEOUTS = intArrayOf(3000, 2000, 1000)
        /**
         * Fixed max and progress values that show a full bar on the results form.
         */
        private const val DUMB_COUNT_DOWN_PROGRESS = 10

        /**
         * Rejects argument bundles without "cue:tone" by throwing IllegalArgumentException.
         */
        fun getInstance(args: Bundle): CUETriviaGameFragment {
            if (!args.containsKey("cue:tone")) {
                throw IllegalArgumentException("cue:tone required argument is not set")
            }
            return CUETriviaGameFragment().apply {
                arguments = args
            }
        }
    }
}
