package com.selrodor.live.view;

import android.content.Context;
import android.util.AttributeSet;

import java.text.NumberFormat;

/**
 * Shows a trivia score as a number in the locale's format.
 */
public class ScoreView extends TypefaceTextView {

    public ScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScore(int score) {
        setText(NumberFormat.getIntegerInstance().format(score));
    }
}
