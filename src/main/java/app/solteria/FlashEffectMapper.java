/*
 * Turns each incoming flash into action items according to its type code, and keeps state between
 * calls. Type 55 sets level, 56 sets duration and 57 sets elapsed, each as the flash intensity
 * times 1000. Type 5 picks referenceColor by weighted choice, and the color items built for types
 * 5, 56 and 57 use these stored values. Types 56 and 57 return null until a type 5 flash has set a
 * color. The ResetTimer handler posts a delayed message and, when it fires, sends off items
 * through emitAll instead of through the return value.
 */
package app.solteria;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bralavel.ColorAnimations;
import app.bralavel.BralaVelUtils;
import com.selrodor.live.model.bralavel.Flash;

/**
 * Converts a flash into a list of action items.
 **/
class FlashEffectMapper extends FlashProcessor {

    /**
     * Used as the period for types 52 and 55; type 52 commits a reset only while it is above 0.
     */
    private int level = 50;

    /**
     * Both are in milliseconds and come from intensity times 1000, so an intensity of 0.25 gives
     * 250.
     */
    private long duration = 10, elapsed = 0;
    /**
     * Null until a type 5 flash picks a color.
     */
    private Integer referenceColor;

    private final ResetTimer timer = new ResetTimer();

    FlashEffectMapper(
            @NonNull FlashDispatcher.ItemListener sink
    ) {
        super(sink);
    }

    @Nullable
    @Override
    public ActionItem[] toItems(@NonNull Flash flash) {
        short type = flash.getType();
        flash.getDuration();
        int[] colors;
        // Cases are the flash type codes
        switch(type) {
            case 50:
                // Only the first commit under id 1 schedules the reset and emits; a repeat commit
                // puts the pending reset back to 3000 ms and emits nothing.
                if (timer.schedule(1, true)) {
                    return new ActionItem[] {
                            PeriodAction.off,
                            ToggleAction.turnOn
                    };
                } else {
                    return new ActionItem[] {};
                }
            case 51:
                // Passing commit false cancels any pending reset, so the later timed turn-off
                // cannot fire after this explicit off.
                timer.schedule(0, false);
                return new ActionItem[] {
                        PeriodAction.off,
                        ToggleAction.turnOff
                };
            case 52:
                // With level 0, schedule cancels and returns true, so this emits a period of 0
                // every time. A change from id 1 to id 2 clears the scheduled flag, so the first
                // type 52 commit after a type 50 also emits.
                if (timer.schedule(2, level > 0)) {
                    return new ActionItem[] {
                            new PeriodAction(
                                    Boolean.TRUE,
                                    null,
                                    level,
                                    null
                            )
                    };
                } else {
                    return new ActionItem[] {};
                }
            case 5: {
                colors = flash.getColors();
                // No colors means no pick can be made, so the caller gets null rather than an
                // empty array.
                if (colors == null) {
                    return null;
                }
                referenceColor = BralaVelUtils.pickWeighted(
                        colors,
                        flash.getProbabilities()
                );
                // A nonzero elapsed turns the picked color into a black-to-color animation;
                // otherwise a config with a null start is sent.
                if (elapsed > 0) {
                    ColorAnimations.ColorConfig config = buildAnimation(true);
                    return new ActionItem[] {
                            new ColorFlashItem(
                                    config, true
                            )
                    };
                }
                return new ActionItem[] {
                        new ColorFlashItem(
                                new ColorAnimations.ColorConfig(
                                        null,
                                        referenceColor,
                                        clampedDuration()
                                )
                        )
                };
            }

            case 56: {
                // Only re-emits when a color exists and elapsed is above 0; otherwise break leads
                // to the null return.
                duration = (long) (1000f * flash.getIntensity());
                if (referenceColor != null && elapsed > 0) {
                    ColorAnimations.ColorConfig config = buildAnimation(true);
                    return new ActionItem[]{
                            new ColorFlashItem(
                                    config, true
                            )
                    };

                }
                break;
            }
            case 3:
                return new ActionItem[] {
                        new ResetAction()
                };
            case 55:
                // Intensity 0.3 gives level 300; the period check in PeriodAction is skipped
                // because duration is null.
                level = (int) (1000f * flash.getIntensity());
                return  new ActionItem[] {
                        new PeriodAction(
                                null, null, level, null
                        )
                };
            case 57: {
                long oldElapsed = elapsed;
                // Taken from elapsed before the update: if it was 0 and the new value is 400,
                // fromBlack is false and the animation runs from the color to black.
                boolean fromBlack = oldElapsed != 0;
                elapsed = (long) (1000f * flash.getIntensity());
                if (referenceColor == null) {
                    break;
                }
                if (elapsed > 0) {
                    ColorAnimations.ColorConfig config = buildAnimation(fromBlack);
                    return new ActionItem[]{
                            new ColorFlashItem(
                                    config, true
                            )
                    };
                }
                // With elapsed 0 the start and end are the same color, the previous elapsed is
                // carried along, and the last flag is false.
                return new ActionItem[] {
                        new ColorFlashItem(
                                new ColorAnimations.ColorConfig(
                                        referenceColor,
                                        referenceColor,
                                        clampedDuration(),
                                        oldElapsed,
                                        false
                                )
                        )
                };
            }
        }
        // Unknown types, and the breaks from 56 and 57 without a color, return null.
        return null;
    }

    private ColorAnimations.ColorConfig buildAnimation(boolean fromBlack) {
        if (referenceColor == null) {
            throw new IllegalStateException("Can't set animations without reference color set");
        }
        // fromBlack true goes black to color; false goes color to black.
        int start = fromBlack ? Color.BLACK : referenceColor,
                end = fromBlack ? referenceColor : Color.BLACK;
        return new ColorAnimations.ColorConfig(
                start,
                end,
                clampedDuration(),
                elapsed,
                true
        );
    }

    private long clampedDuration() {
        // Caps the animation length: elapsed 400 with the default duration 10 gives 10.
        return Math.min(elapsed, duration);
    }

    private class ResetTimer extends Handler {

        /**
         * The id of the last committed caller (1 for type 50, 2 for type 52), used to tell whether
         * a new request comes from a different flash type.
         */
        private int currentId = 0;
        private boolean scheduled = false;

        /**
         * Clears every callback and message queued on this handler, not only the reset message.
         */
        private void cancelPending() {
            removeCallbacksAndMessages(null);
            scheduled = false;
        }

        @Override
        public void handleMessage(Message msg) {
            // Fires 3000 ms after the last committed schedule and turns everything off.
            if (msg.what == 1) {
                cancelPending();
                emitAll(new ActionItem[] {
                        PeriodAction.off,
                        ToggleAction.turnOff,
                });
            }
        }

        boolean schedule(int id, boolean commit) {
            // A new id drops the other id's pending reset and clears scheduled, so the new id
            // always gets a fresh first commit.
            if (currentId != id) {
                cancelPending();
            }
            if (!commit) {
                cancelPending();
                // A cancel request also returns true, so the callers for types 51 and 52 still
                // emit.
                return true;
            }
            currentId = id;
            if (!scheduled){
                scheduled = true;
                // Message code 1 is the only one handleMessage acts on.
                sendEmptyMessageDelayed(1, 3000);
                return true;
            } else {
                // The scheduled flag stays set, so further commits return false and put the reset
                // back until cancelPending runs.
                removeCallbacksAndMessages(null);
                sendEmptyMessageDelayed(1, 3000);
                return false;
            }

        }

    }

}
