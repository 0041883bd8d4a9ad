package com.selrodor.live.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One resolved trigger, passed to the screens under the argument key "cue:tone". type uses the
 * triggerable codes (1 UPN, 2 light show, 3 selfie cam, 4 trivia), 5 for a live tone and 0 when
 * nothing should start. id is the service id, 0 when there is none.
 */
public class CUETone implements Parcelable {

    private final int id;
    private final int type;
    private final String trigger;
    private final long detectionLatency;
    private final long timestamp;
    private final boolean demo;

    private CUETone(int id, int type, String trigger, long detectionLatency, long timestamp, boolean demo) {
        this.id = id;
        this.type = type;
        this.trigger = trigger;
        this.detectionLatency = detectionLatency;
        this.timestamp = timestamp;
        this.demo = demo;
    }

    /**
     * A service started from a light show: only its id and type count, so the trigger is empty
     * and matching falls back to the service id.
     */
    public static CUETone fromBralaVel(int id, String trigger, int type) {
        return new CUETone(id, type, trigger, 0, System.currentTimeMillis(), false);
    }

    /**
     * A tone that starts nothing: unmatched, suppressed by cooldown or a bundled demo tone.
     */
    public static <T extends CUETriggerable> CUETone empty(String tone) {
        return new CUETone(0, 0, tone, 0, System.currentTimeMillis(), false);
    }

    /**
     * A mode 2 tone, handled by the live controllers.
     */
    public static CUETone live(String tone) {
        return new CUETone(0, 5, tone, 0, System.currentTimeMillis(), false);
    }

    public static <T extends CUETriggerable> CUETone demo(T triggerable, String tone, long detectionLatency, long timestamp) {
        return new CUETone(triggerable.getService().getId(), triggerable.getType(), tone, detectionLatency, timestamp, true);
    }

    public static <T extends CUETriggerable> CUETone fromTrigger(T triggerable, String tone, long detectionLatency, long timestamp) {
        return new CUETone(triggerable.getService().getId(), triggerable.getType(), tone, detectionLatency, timestamp, false);
    }

    /**
     * A tone heard outside its service's show time. It keeps the service id but starts nothing.
     */
    public static <T extends CUETriggerable> CUETone ignore(T triggerable, String tone) {
        return new CUETone(triggerable.getService().getId(), 0, tone, 0, System.currentTimeMillis(), false);
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTrigger() {
        return trigger;
    }

    public long getDetectionLatency() {
        return detectionLatency;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isDemo() {
        return demo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(trigger);
        dest.writeLong(detectionLatency);
        dest.writeLong(timestamp);
        dest.writeInt(demo ? 1 : 0);
    }

    public static final Creator<CUETone> CREATOR = new Creator<CUETone>() {
        @Override
        public CUETone createFromParcel(Parcel in) {
            return new CUETone(in.readInt(), in.readInt(), in.readString(), in.readLong(), in.readLong(), in.readInt() != 0);
        }

        @Override
        public CUETone[] newArray(int size) {
            return new CUETone[size];
        }
    };
}
