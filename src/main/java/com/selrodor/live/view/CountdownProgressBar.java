package com.selrodor.live.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal bar for a countdown: progress is the time elapsed out of max. It takes the expiring
 * colour once the time left (max - progress) is down to timeExpiringTimeout.
 */
public class CountdownProgressBar extends ProgressBar {
    private ColorStateList mProgressColor;
    private ColorStateList mTimeExpiringColor;
    private ColorStateList mAppliedColor;
    private int mTimeExpiringTimeout;

    public CountdownProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public void setProgressColor(int color) {
        mProgressColor = ColorStateList.valueOf(color);
        updateProgressColor();
    }

    public void setTimeExpiringColor(int color) {
        mTimeExpiringColor = ColorStateList.valueOf(color);
        updateProgressColor();
    }

    public int getTimeExpiringTimeout() {
        return mTimeExpiringTimeout;
    }

    public void setTimeExpiringTimeout(int timeExpiringTimeout) {
        mTimeExpiringTimeout = timeExpiringTimeout;
        updateProgressColor();
    }

    /**
     * Ends the expiring state: the bar keeps its progress colour from here on.
     */
    public void stopCountdown() {
        setTimeExpiringTimeout(0);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The super constructor calls this before the fields are set; they are null then.
        updateProgressColor();
    }

    private void updateProgressColor() {
        boolean expiring = mTimeExpiringTimeout > 0 && getMax() - getProgress() <= mTimeExpiringTimeout;
        ColorStateList color = expiring && mTimeExpiringColor != null ? mTimeExpiringColor : mProgressColor;
        // Ticks come every few milliseconds, so the tint is set only when it changes.
        if (color != null && color != mAppliedColor) {
            mAppliedColor = color;
            setProgressTintList(color);
        }
    }
}
