package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped trigger: a symbol and where it sits in its service's timeline, in milliseconds.
 */
public class CUETrigger {

    @SerializedName("symbol")
    private String symbol;

    @SerializedName("timeOffset")
    private long timeOffset;

    public CUETrigger() {}

    public String getSymbol() {
        return symbol;
    }

    public long getTimeOffset() {
        return timeOffset;
    }
}
