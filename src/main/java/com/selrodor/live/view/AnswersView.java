package com.selrodor.live.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.selrodor.live.R;

import java.util.List;

/**
 * The answer buttons of a trivia question, one per answer from top to bottom. Answers are
 * numbered from 0 in the order given. A tap is reported to the listener; the caller marks the
 * selection with selectAnswer, and shows the outcome with showAnswerResult.
 */
public class AnswersView extends LinearLayout {

    public interface OnAnswerViewListener {
        void onAnswerSelected(int answer);
    }

    private OnAnswerViewListener mListener;
    private int mSelectedColor;
    private ColorStateList mTextColors;

    public AnswersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mSelectedColor = ContextCompat.getColor(context, R.color.cue_answer_selected);
    }

    public void setOnAnswerViewListener(OnAnswerViewListener listener) {
        mListener = listener;
    }

    public void setSelectedColor(int color) {
        mSelectedColor = color;
    }

    /**
     * Replaces the buttons with one for each answer, none selected.
     */
    public void setAnswers(List<String> answers) {
        removeAllViews();
        for (int i = 0; i < answers.size(); i++) {
            final int answer = i;
            AppCompatButton button = new AppCompatButton(getContext());
            button.setAllCaps(false);
            button.setText(answers.get(i));
            mTextColors = button.getTextColors();
            button.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onAnswerSelected(answer);
                }
            });
            addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Marks answer in the selected colour; any other answer goes back to normal.
     */
    public void selectAnswer(int answer) {
        for (int i = 0; i < getChildCount(); i++) {
            setTint(getChildAt(i), i == answer ? ColorStateList.valueOf(mSelectedColor) : null);
        }
    }

    /**
     * Shows the correct answer in green and a wrong selection in red, and stops taking taps until
     * the next setAnswers. selected is -1 when nothing was chosen.
     */
    public void showAnswerResult(int selected, int correct) {
        ColorStateList right = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.cue_answer_correct));
        ColorStateList wrong = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.cue_answer_wrong));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setEnabled(false);
            if (i == correct) {
                setTint(child, right);
            } else if (i == selected) {
                setTint(child, wrong);
            } else {
                setTint(child, null);
            }
        }
    }

    /**
     * A coloured answer gets white text, so it stays readable on the dark colours.
     */
    private void setTint(View view, ColorStateList color) {
        ViewCompat.setBackgroundTintList(view, color);
        ((TextView) view).setTextColor(color == null ? mTextColors : ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.cue_text_on_dark)));
    }
}
