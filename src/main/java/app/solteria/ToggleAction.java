/*
 * An on/off action item with an optional duration, passing 1 to ActionItem.
 */
package app.solteria;

public final class ToggleAction extends ActionItem {
    public final boolean enabled;
    public final Long duration;

    ToggleAction(boolean enabled, Long duration) {
        super(1);
        this.enabled = enabled;
        this.duration = duration;
    }

    /**
     * Both shared instances leave the duration null; FlashEffectMapper and its reset timer emit
     * these.
     */
    public static ToggleAction turnOn = new ToggleAction(true, null);
    public static ToggleAction turnOff = new ToggleAction(false, null);
}
