package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped MQTT trigger message. timestamp is the sender's epoch time and delay is added to
 * it, both in milliseconds.
 */
public class CueMqttPayload {

    @SerializedName("trigger")
    private String trigger;

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("delay")
    private long delay;

    public CueMqttPayload() {}

    public String getTrigger() {
        return trigger;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getDelay() {
        return delay;
    }
}
