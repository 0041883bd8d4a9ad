/*
 * An action item pairing a named float value with the time of its creation, passing 9 to
 * ActionItem.
 */
package app.solteria;

public final class TimedValue extends ActionItem {

    public final String name;
    public final float value;
    public final long timestamp;

    TimedValue(String name, float value) {
        super(9);
        this.name = name;
        this.value = value;
        // The time is taken at construction, in milliseconds since the epoch, not when the item is
        // handled.
        this.timestamp = System.currentTimeMillis();
    }

}
