/*
 * Describes one trivia game read by Gson from JSON: its service, question list, timings in
 * seconds, rules, color strings, result titles and coupon URLs. The timing getters turn seconds
 * into milliseconds, and getLength adds them with a fixed reveal delay per question to get the
 * game's total run time. The color getters parse their strings with Color.parseColor and return
 * INVALID_COLOR when a string is null or empty. As a CUETriggerable it reports type 4 and its
 * service.
 */
package com.selrodor.live.model.trivia;

import android.graphics.Color;
import android.text.TextUtils;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TriviaGame implements CUETriggerable {

    public static final int FIRST_QUESTION_START_DELAY = 1000; // milliseconds
    /**
     * Already in milliseconds, so getLength adds it once per question next to the converted
     * durations without any scaling.
     */
    public static final int REVEAL_ANSWER_DELAY = 2000; // milliseconds

    /**
     * Returned by the color getters when no color string is set; -1 is also the int value of
     * opaque white (0xFFFFFFFF), so a caller comparing against it sees a parsed white the same as
     * an unset color.
     */
    public static final int INVALID_COLOR = -1;

    @SerializedName("service")
    private CUEService service;

    @SerializedName("triviaQuestions")
    private List<Question> mQuestions;

    @SerializedName("clientID")
    private String mClientId;

    @SerializedName("numberOfWinners")
    private int mNumberOfWinners;

    /**
     * Kept as the raw JSON string and handed back unparsed by hasConsolationPrize.
     */
    @SerializedName("hasConsolationPrize")
    private String mHasConsolationPrize;

    /**
     * Fractional seconds are allowed; the getter multiplies by 1000 and truncates to whole
     * milliseconds.
     */
    @SerializedName("questionDisplayDuration")
    private float mQuestionDisplayDuration; // in seconds

    @SerializedName("rulesDisplayDuration")
    private float mRulesDisplayDuration; // in seconds

    @SerializedName("questionTitleDisplayDuration")
    private float mQuestionTitleDisplayDuration; // in seconds

    @SerializedName("triviaRules")
    private TriviaRules triviaRules;

    @SerializedName("navBarColor")
    private String mNavBarColor;

    @SerializedName("xButtonColor")
    private String mXButtonColor;

    @SerializedName("timerViewColorNormal")
    private String mTimerViewColorNormal;

    @SerializedName("timerViewColorExpiring")
    private String mTimerViewColorExpiring;

    @SerializedName("timerViewColorForeground")
    private String mTimerViewColorForeground;

    @SerializedName("selectedAnswerColor")
    private String mSelectedAnswerColor;

    @SerializedName("resultViewTitleWinner")
    private String mResultViewTitleWinner;

    @SerializedName("resultViewTitleLoser")
    private String mResultViewTitleLoser;

    @SerializedName("resultViewTitleCalculating")
    private String mResultViewTitleCalculating;

    @SerializedName("sponsorImageURL")
    private String mSponsorImageURL;

    @SerializedName("winnerCouponURL")
    private String mWinnerCouponURL;

    @SerializedName("loserCouponURL")
    private String mLoserCouponURL;

    @SerializedName("note")
    private String mNote;

    public String getClientId() { return mClientId; }

    @Override
    public int getType() {
        // Constant type code reported for every trivia game.
        return 4;
    }

    @Override
    public long getLength() {
        // mQuestions must be non-null here, set either from "triviaQuestions" in the JSON or
        // through setQuestions.
        int numQuestions = mQuestions.size();
        // The int count is multiplied by a long sum, so the arithmetic is done in long. Example:
        // rules 5 s, 3 questions, title 2 s, question 10 s gives 5000 + 3 * (2000 + 10000 + 2000)
        // = 47000 ms.
        return getRulesDisplayDuration()
                + numQuestions * (getQuestionTitleDisplayDuration() + getQuestionDisplayDuration()
                + REVEAL_ANSWER_DELAY);
    }

    public String getLoserCouponURL() {
        return mLoserCouponURL;
    }

    public int getNavBarColor() {
        if (!TextUtils.isEmpty(mNavBarColor)) {
            // Only a null or empty string falls back to INVALID_COLOR; a non-empty string that
            // Color.parseColor can't read makes it throw IllegalArgumentException instead, and the
            // same holds for every color getter below.
            return Color.parseColor(mNavBarColor);
        } else {
            return INVALID_COLOR;
        }
    }

    public String getNote() {
        return mNote;
    }

    public int getNumberOfWinners() {
        return mNumberOfWinners;
    }

    public long getQuestionDisplayDuration() {
        // The cast truncates: 1.5 s gives 1500 ms, and 0.0004 s gives 0.4, which becomes 0.
        return (long) (mQuestionDisplayDuration * 1000);
    }

    public long getQuestionTitleDisplayDuration() {
        return (long) (mQuestionTitleDisplayDuration * 1000);
    }

    public List<Question> getQuestions() {
        return mQuestions;
    }

    public String getResultViewTitleCalculating() {
        return mResultViewTitleCalculating;
    }

    public String getResultViewTitleLoser() {
        return mResultViewTitleLoser;
    }

    public String getResultViewTitleWinner() {
        return mResultViewTitleWinner;
    }

    public long getRulesDisplayDuration() {
        return (long) (mRulesDisplayDuration * 1000);
    }

    public int getSelectedAnswerColor() {
        if (!TextUtils.isEmpty(mSelectedAnswerColor)) {
            return Color.parseColor(mSelectedAnswerColor);
        } else {
            return INVALID_COLOR;
        }
    }

    @Override
    public CUEService getService() {
        return service;
    }

    public String getSponsorImageURL() {
        return mSponsorImageURL;
    }

    public int getTimerViewColorExpiring() {
        if (!TextUtils.isEmpty(mTimerViewColorExpiring)) {
            return Color.parseColor(mTimerViewColorExpiring);
        } else {
            return INVALID_COLOR;
        }
    }

    public int getTimerViewColorForeground() {
        if (!TextUtils.isEmpty(mTimerViewColorForeground)) {
            return Color.parseColor(mTimerViewColorForeground);
        } else {
            return INVALID_COLOR;
        }
    }

    public int getTimerViewColorNormal() {
        if (!TextUtils.isEmpty(mTimerViewColorNormal)) {
            return Color.parseColor(mTimerViewColorNormal);
        } else {
            return INVALID_COLOR;
        }
    }

    public TriviaRules getTriviaRules() {
        return triviaRules;
    }

    public String getWinnerCouponURL() {
        return mWinnerCouponURL;
    }

    public int getXButtonColor() {
        if (!TextUtils.isEmpty(mXButtonColor)) {
            return Color.parseColor(mXButtonColor);
        } else {
            return INVALID_COLOR;
        }
    }

    public String hasConsolationPrize() {
        return mHasConsolationPrize;
    }

    public void setQuestions(List<Question> questions) {
        // Replaces the list Gson filled in, so getLength and getQuestions use the new list from
        // then on.
        mQuestions = questions;
    }

    public void setTriviaRules(TriviaRules triviaRules) {
        this.triviaRules = triviaRules;
    }

}
