/*
 * Holds one UPN button as Gson parses it: a title, an action string, and the url or map point with
 * its titles; the getters return values unchanged, with null or 0 for missing keys.
 */
package com.selrodor.live.model.upn;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped UPN button. action is "dismiss", "openMaps" or "openUrl".
 */
public class CUEUpnButton {

    @SerializedName("title")
    private String title;

    @SerializedName("action")
    private String action;

    @SerializedName("url")
    private String url;

    /**
     * Reads 0.0 when missing, the same value as a real point on the equator or prime meridian.
     */
    @SerializedName("lat")
    private double lat;

    @SerializedName("lng")
    private double lng;

    @SerializedName("locationTitle")
    private String locationTitle;

    @SerializedName("locationSubtitle")
    private String locationSubtitle;

    public CUEUpnButton() {}

    public String getTitle() {
        return title;
    }

    public String getAction() {
        return action;
    }

    public String getUrl() {
        return url;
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
}
