package app.sections;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * View Touch listener that returns longpress status and single taps
 */
public class LongPressTouchListener implements View.OnTouchListener {
    /**
     * canStartLongPress is checked on every ACTION_DOWN. When it returns false, the gesture is not
     * consumed and no callback fires for it.
     */
    public interface LongPressCallbacks {
        void onLongPress();
        void onTap();
        void onLongPressEnd();
        boolean canStartLongPress();
    }

    /**
     * Callback for reporting when a long press occurs.
     */
    private final LongPressCallbacks callbacks;

    /**
     * Delay callback
     */
    private final Handler handler = new Handler();

    /**
     * Set to true if a long press occurred
     */
    private boolean longPressed;

    /**
     * The Base touch listener
     * @param c The Callbacks for the button behaviour
     */
    public LongPressTouchListener(LongPressCallbacks c) {
        callbacks = c;
    }

    /**
     * Touch events converted to taps or long presses
     * @param v Caller's view
     * @param event touch event data
     * @return True if the event is consumed, False otherwise
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!callbacks.canStartLongPress()) {
                    return false;
                }

                longPressed = false;
                // After the platform long-press timeout the press counts as long. An UP, CANCEL or
                // OUTSIDE event before then removes this runnable.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        longPressed = true;
                        callbacks.onLongPress();
                    }
                }, ViewConfiguration.getLongPressTimeout());
                return true;

            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Reset callback
                handler.removeCallbacksAndMessages(null);

                long eventTime = SystemClock.uptimeMillis() - event.getDownTime();
                // The pending long-press runnable was removed just above, so longPressed is
                // settled. Exactly one of onTap or onLongPressEnd runs per gesture, including
                // after a cancel.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If no long press happened
                        if (!longPressed)
                            callbacks.onTap();
                        else
                            callbacks.onLongPressEnd();
                    }
                });

                return true;

            // MOVE and other actions are not consumed and do not cancel a pending long press.
            default:
                return false;
        }
    }
}
