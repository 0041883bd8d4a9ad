/*
 * Builds background-color animations for a View and wraps each ObjectAnimator in a handle that can
 * repeat, reverse and stop on chosen colors. ColorConfig gives a start color (null means use the
 * view's current color), a target, a duration and repeat settings; createColorAnimation runs start
 * to target and createReverseColorAnimation target to start. ObjectAnimatorHandle listens to its
 * own animator: after each end it either reports the final color or, when repeating, posts a
 * restart on the main thread that alternates reverse and forward. Stop values let a caller halt
 * the cycle on a matching color and receive that color through the listener.
 */
package app.bralavel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.vectordrawable.graphics.drawable.ArgbEvaluator;

public class ColorAnimations {

    /**
     * color may be null, in which case the create methods use the surfaceColor passed to them.
     * repeatDelay counts from the start of a run, because createAnimator subtracts duration from
     * it.
     */
    public static class ColorConfig {

        public final Integer color;
        public final int targetColor;
        public final long duration;

        public final long repeatDelay;
        public final boolean repeat;

        /**
         * The short form gives a single run with no repeat.
         */
        public ColorConfig(Integer color, int targetColor, long duration) {
            this(color, targetColor, duration, 0, false);
        }

        public ColorConfig(
            Integer color,
            int targetColor,
            long duration,
            long repeatDelay,
            boolean repeat
        ) {
            this.color = color;
            this.targetColor = targetColor;
            this.duration = duration;
            this.repeatDelay = repeatDelay;
            this.repeat = repeat;
        }
    }

    public interface AnimationHandle {
        void start(View view);

        void setListener(ColorListener listener);

        void setStopValues(int[] stopValues);

        boolean isRunning();

        interface ColorListener {
            void onColorChanged(int color);
        }
    }

    static AnimationHandle createColorAnimation(
        View view,
        ColorConfig config,
        int surfaceColor
    ) {
        Integer color = config.color;
        final int startValue = color != null ? color : surfaceColor;
        return createAnimator(
            view,
            startValue,
            config.targetColor,
            config.duration,
            config.repeatDelay,
            config.repeat
        );
    }

    static AnimationHandle createReverseColorAnimation(
        View view,
        ColorConfig config,
        int surfaceColor
    ) {
        Integer color = config.color;
        int startValue = color != null
            ? color
            : surfaceColor;
        return createAnimator(
            view,
            config.targetColor,
            startValue,
            config.duration,
            config.repeatDelay,
            config.repeat
        );
    }

    /**
     * ArgbEvaluator blends each ARGB channel separately, and the "backgroundColor" property is set
     * through View.setBackgroundColor. With setAutoCancel(true), starting this animator cancels
     * another running ObjectAnimator on the same view and property, which that handle sees as
     * onAnimationCancel.
     */
    private static AnimationHandle createAnimator(
        View view,
        int colorValue,
        int targetValue,
        long duration,
        long repeatDelay,
        boolean repeat
    ) {
        ObjectAnimator animator = ObjectAnimator
            .ofObject(
                view,
                "backgroundColor",
                new ArgbEvaluator(),
                colorValue,
                targetValue
            )
            .setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setAutoCancel(true);

        // The pause between runs is repeatDelay minus duration; a delay of 1500 with a duration of
        // 1000 waits 500 ms after each end.
        ObjectAnimatorHandle result = new ObjectAnimatorHandle(
            animator,
            repeatDelay - duration,
            repeat
        );
        animator.addListener(result);
        return result;
    }

    private static class ObjectAnimatorHandle
        extends AnimatorListenerAdapter
        implements AnimationHandle {

        private final ObjectAnimator animator;
        private final long delay;
        private final boolean repeat;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Runs on the main looper after each repeat pause: it checks stop values first, then plays
         * the next leg. forward starts false, so the first restart reverses back toward the start
         * color and later legs alternate.
         */
        private final Runnable restartTask = new Runnable() {
            @Override
            public void run() {
                if (handleStop()) {
                    return;
                }
                if (forward) {
                    animator.start();
                } else {
                    animator.reverse();
                }
                forward = !forward;
            }
        };
        private boolean forward = false;
        private ColorListener listener;

        /**
         * Null until setStopValues; while null, no run is stopped early.
         */
        private int[] stopValues;

        private boolean running;

        /**
         * Set once another animation of the view's background cancels this one (auto-cancel).
         */
        private boolean canceled;

        ObjectAnimatorHandle(
            ObjectAnimator animator,
            long delay,
            boolean repeat
        ) {
            this.animator = animator;
            this.delay = delay;
            this.repeat = repeat;
        }

        @Override
        public void setListener(ColorListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public void start(View view) {
            Log.d("BralaVelUtils", "start");
            running = true;
            animator.start();
            // Storing the handle as the view's tag is how BralaVelUtils finds the running
            // animation; it replaces any other tag on the view.
            view.setTag(this);
        }

        @Override
        public void setStopValues(int[] stopValues) {
            this.stopValues = stopValues;
            // Checks at once too, so if the current animated value already equals a stop value the
            // handle is marked stopped and the listener fires right away.
            handleStop();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            canceled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Clears any start delay so a later start or reverse begins at once.
            animation.setStartDelay(0);
            if (canceled) {
                // The end of a cancel: the animation that took over runs alone, with no restart
                // or color report from this one.
                running = false;
            } else if (repeat) {
                // running stays true across the pause, so the view still counts as animating to
                // BralaVelUtils.
                handler.postDelayed(restartTask, delay);
            } else {
                running = false;
                if (listener != null) {
                    // For a single forward run this is the target color, which startColorAnimation
                    // compares with its start color.
                    final int value = (int) animator.getAnimatedValue();
                    listener.onColorChanged(value);
                }
            }
        }

        private boolean handleStop() {
            if (stopValues == null) {
                return false;
            }
            // An exact int match, alpha included, so an in-between color never matches.
            final int value = (int) animator.getAnimatedValue();
            boolean isStopValue = false;
            for (int stopValue : stopValues) {
                if (value == stopValue) {
                    isStopValue = true;
                    break;
                }
            }

            if (isStopValue) {
                running = false;
                if (listener != null) {
                    listener.onColorChanged(value);
                }
                // Removing all callbacks drops any pending restartTask, ending the repeat cycle.
                handler.removeCallbacksAndMessages(null);
                return true;
            }
            return false;
        }
    }
}
