/*
 * An action item holding an on/off flag, offset, period and duration, where each null field means
 * "not given." The constructor rejects a period longer than the duration when both are set. It
 * also provides the shared on, off and defaultPattern instances that other code such as
 * FlashEffectMapper emits.
 */
package app.solteria;

public final class PeriodAction extends ActionItem {

    public final Boolean enabled;
    public final Integer offset, period;
    public final Long duration;

    PeriodAction(boolean enabled, Long duration) {
        // Fixes offset 0 and period 50, so any duration below 50, such as 40L, throws.
        this(enabled, 0, 50, duration);
    }

    PeriodAction(Boolean enabled, Integer offset, Integer period, Long duration) {
        super(2);
        if (period != null) {
            // The check runs only when both values are present; a null duration accepts any
            // period.
            if (duration != null && period > duration) {
                throw new IllegalArgumentException("Period cannot be greater than the duration");
            }
        }

        this.enabled = enabled;
        this.offset = offset;
        this.duration = duration;
        this.period = period;
    }

    public static PeriodAction on = new PeriodAction(
            Boolean.TRUE,
            null,
            null,
            null
    );

    /**
     * Duration 100 with period 50 passes the period check.
     */
    public static PeriodAction defaultPattern = new PeriodAction(
        true,
        100L
    );

    public static PeriodAction off = new PeriodAction(
            Boolean.FALSE,
            null,
            null,
            null
    );

}
