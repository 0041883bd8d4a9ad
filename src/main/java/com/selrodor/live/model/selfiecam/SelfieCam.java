/*
 * Describes one selfie cam service as Gson parses it and exposes it through CUETriggerable as type
 * 3 whose length equals its duration, so one value serves both as run time and as time to the
 * capture. The other getters return the parsed texts, filter list and delay as stored, with null
 * or 0 wherever the JSON lacks a key.
 */
package com.selrodor.live.model.selfiecam;

import com.google.gson.annotations.SerializedName;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;

import java.util.List;

/**
 * Gson-mapped selfie cam. duration is the time from the show start to the capture and delay
 * postpones the count-down ticking, both in milliseconds.
 */
public class SelfieCam implements CUETriggerable {

    @SerializedName("service")
    private CUEService service;

    @SerializedName("duration")
    private long duration;

    @SerializedName("delay")
    private long delay;

    @SerializedName("titleText")
    private String titleText;

    @SerializedName("shareText")
    private String shareText;

    @SerializedName("bottomImageUrl")
    private String bottomImageUrl;

    @SerializedName("forwardingURL")
    private String forwardingURL;

    @SerializedName("forwardingTitle")
    private String forwardingTitle;

    @SerializedName("forwardingBody")
    private String forwardingBody;

    /**
     * Null when the JSON has no "filters" key; getFilters returns it unchanged, with no empty-list
     * fallback.
     */
    @SerializedName("filters")
    private List<Filter> filters;

    public SelfieCam() {}

    @Override
    public int getType() {
        // Code 3 matches the selfie cam entry in CUETriggerable's type list.
        return 3;
    }

    /**
     * The cam runs until its capture, so its length is its duration.
     */
    @Override
    public long getLength() {
        // A missing duration reads 0, which CUETriggerable counts as no valid length.
        return duration;
    }

    @Override
    public CUEService getService() {
        return service;
    }

    public long getDuration() {
        return duration;
    }

    public long getDelay() {
        return delay;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getShareText() {
        return shareText;
    }

    public String getBottomImageUrl() {
        return bottomImageUrl;
    }

    public String getForwardingURL() {
        return forwardingURL;
    }

    public String getForwardingTitle() {
        return forwardingTitle;
    }

    public String getForwardingBody() {
        return forwardingBody;
    }

    public List<Filter> getFilters() {
        return filters;
    }
}
