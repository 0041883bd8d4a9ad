package com.selrodor.live.model.bralavel;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Set;

/**
 * Gson-mapped cue of a light show. Times are in milliseconds from the show start. Colors arrive
 * as strings and are parsed again on every getColors call.
 */
public class Flash {

    @SerializedName("startTime")
    private long startTime;

    @SerializedName("duration")
    private long duration;

    @SerializedName("type")
    private short type;

    @SerializedName("colors")
    private String[] colors;

    @SerializedName("probabilities")
    private float[] probabilities;

    @SerializedName("intensity")
    private float intensity;

    @SerializedName("url")
    private String url;

    @SerializedName("volume")
    private float volume;

    @SerializedName("extension")
    private Integer extension;

    @SerializedName("sections")
    private Set<String> sections;

    public Flash() {}

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public short getType() {
        return type;
    }

    /**
     * Null when the JSON has no colors. Color.parseColor throws IllegalArgumentException for a
     * string it cannot parse.
     */
    public int[] getColors() {
        if (colors == null) {
            return null;
        }
        int[] values = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            values[i] = Color.parseColor(colors[i]);
        }
        return values;
    }

    public float[] getProbabilities() {
        return probabilities;
    }

    public float getIntensity() {
        return intensity;
    }

    public String getUrl() {
        return url;
    }

    public float getVolume() {
        return volume;
    }

    public Integer getExtension() {
        return extension;
    }

    /**
     * Never null: a flash without sections plays everywhere.
     */
    public Set<String> getSections() {
        return sections != null ? sections : Collections.<String>emptySet();
    }
}
