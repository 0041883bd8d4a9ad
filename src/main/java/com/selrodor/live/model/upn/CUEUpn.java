/*
 * Holds one pop-up notification's content as Gson parses it. The fields of every UPN type sit side
 * by side and all are optional, so a missing key leaves null, false or 0. The getters return
 * values as stored, except getButtons, which replaces a missing list with an empty one.
 */
package com.selrodor.live.model.upn;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * Gson-mapped UPN (pop-up notification). type is "Image", "Map View" or "Web View"; durations are
 * in milliseconds.
 */
public class CUEUpn {

    @SerializedName("type")
    private String type;

    @SerializedName("images")
    private List<String> images;

    @SerializedName("autoSwipe")
    private boolean autoSwipe;

    /**
     * Reads 0 when the key is missing, whatever autoSwipe says.
     */
    @SerializedName("autoSwipeDuration")
    private long autoSwipeDuration;

    /**
     * lat and lng read 0.0 when missing, which is also a real coordinate, so a missing location
     * cannot be told from a point at 0,0.
     */
    @SerializedName("lat")
    private double lat;

    @SerializedName("lng")
    private double lng;

    @SerializedName("locationTitle")
    private String locationTitle;

    @SerializedName("locationSubtitle")
    private String locationSubtitle;

    @SerializedName("url")
    private String url;

    @SerializedName("buttons")
    private List<CUEUpnButton> buttons;

    @SerializedName("cooldown")
    private long cooldown;

    public CUEUpn() {}

    public String getType() {
        return type;
    }

    public List<String> getImages() {
        return images;
    }

    public boolean isAutoSwipe() {
        return autoSwipe;
    }

    public long getAutoSwipeDuration() {
        return autoSwipeDuration;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getLocationTitle() {
        return locationTitle;
    }

    public String getLocationSubtitle() {
        return locationSubtitle;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Empty when the feed has no buttons.
     */
    public List<CUEUpnButton> getButtons() {
        // Collections.emptyList is immutable, so callers must not add to the list returned for a
        // missing key.
        return buttons == null ? Collections.emptyList() : buttons;
    }

    /**
     * Minimum time between two triggers of this UPN; 0 never suppresses.
     */
    public long getCooldown() {
        return cooldown;
    }
}
