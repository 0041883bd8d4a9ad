/*
 * Holds the CUE feed as Gson parses it. Gson builds the object through the public no-argument
 * constructor and fills each private field from the JSON key named in its @SerializedName, and the
 * getters return the fields as stored. A key missing from the JSON leaves its field at the Java
 * default: strings, arrays and services read null, booleans read false and the timing values read
 * 0. Only getInstructions turns a missing value into something else, an empty array.
 */
package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

/**
 * The Gson-mapped CUE feed. Timing values are in milliseconds.
 */
public class CUEData {

    /**
     * Null when the feed has no "services" key; inside it, CUEServices keeps one nullable list per
     * service kind.
     */
    @SerializedName("services")
    private CUEServices services;

    /**
     * Stays null when its key is missing, like the other two demo trigger strings below.
     */
    @SerializedName("demoTriggerBralaVel")
    private String demoTriggerBralaVel;

    @SerializedName("demoTriggerSelfieCam")
    private String demoTriggerSelfieCam;

    @SerializedName("demoTriggerTrivia")
    private String demoTriggerTrivia;

    @SerializedName("demoTrackUrl")
    private String demoTrackUrl;

    /**
     * A primitive boolean reads false both when the key is false and when it is missing, so the
     * two cases cannot be told apart; the same holds for every boolean here.
     */
    @SerializedName("usesMqtt")
    private boolean usesMqtt;

    @SerializedName("usesMqttDryRun")
    private boolean usesMqttDryRun;

    /**
     * This and the three timing longs below read 0 when their keys are missing, with no fallback
     * value.
     */
    @SerializedName("rankQueryDelayTime")
    private long rankQueryDelayTime;

    @SerializedName("rankQueryRetryInterval")
    private long rankQueryRetryInterval;

    @SerializedName("triviaMaxDelayTime")
    private long triviaMaxDelayTime;

    @SerializedName("rankerQueryTimeout")
    private long rankerQueryTimeout;

    @SerializedName("triviaPercentage")
    private boolean triviaPercentage;

    @SerializedName("disableTriviaFlash")
    private boolean disableTriviaFlash;

    @SerializedName("triviaHyperLinkText")
    private String triviaHyperLinkText;

    @SerializedName("shareToVideoboardText")
    private String shareToVideoboardText;

    @SerializedName("sectionSelectorEnabled")
    private boolean sectionSelectorEnabled;

    @SerializedName("directions")
    private String directions;

    /**
     * Kept as parsed: unlike instructions, a missing key leaves null and getVersions returns that
     * null.
     */
    @SerializedName("versions")
    private String[] versions;

    /**
     * May be null after parsing; read it through getInstructions, which hides the null.
     */
    @SerializedName("instructions")
    private CUEInstruction[] instructions;

    @SerializedName("title")
    private String title;

    @SerializedName("subtitle")
    private String subtitle;

    @SerializedName("body")
    private String body;

    @SerializedName("email")
    private String email;

    @SerializedName("fomo")
    private String fomo;

    @SerializedName("fomoButton")
    private String fomoButton;

    @SerializedName("footerLeftTitle")
    private String footerLeftTitle;

    @SerializedName("footerCenterTitle")
    private String footerCenterTitle;

    @SerializedName("footerRightTitle")
    private String footerRightTitle;

    @SerializedName("footerLeftBody")
    private String footerLeftBody;

    @SerializedName("footerCenterBody")
    private String footerCenterBody;

    @SerializedName("footerRightBody")
    private String footerRightBody;

    @SerializedName("linkUrl")
    private String linkUrl;

    /**
     * Sets no defaults, so every field left out of the JSON keeps its Java default value.
     */
    public CUEData() {}

    public CUEServices getServices() {
        // Can return null, so check it before reading any service list.
        return services;
    }

    public String getDemoTriggerBralaVel() {
        return demoTriggerBralaVel;
    }

    public String getDemoTriggerSelfieCam() {
        return demoTriggerSelfieCam;
    }

    public String getDemoTriggerTrivia() {
        return demoTriggerTrivia;
    }

    public String getDemoTrackUrl() {
        return demoTrackUrl;
    }

    public boolean getUsesMqtt() {
        return usesMqtt;
    }

    /**
     * Dry run receives MQTT messages but never fires their triggers.
     */
    public boolean getUsesMqttDryRun() {
        return usesMqttDryRun;
    }

    public long getRankQueryDelayTime() {
        return rankQueryDelayTime;
    }

    public long getRankQueryRetryInterval() {
        return rankQueryRetryInterval;
    }

    public long getTriviaMaxDelayTime() {
        return triviaMaxDelayTime;
    }

    public long getRankerQueryTimeout() {
        return rankerQueryTimeout;
    }

    public boolean getTriviaPercentage() {
        return triviaPercentage;
    }

    public boolean getDisableTriviaFlash() {
        return disableTriviaFlash;
    }

    public String getTriviaHyperLinkText() {
        return triviaHyperLinkText;
    }

    public String getShareToVideoboardText() {
        return shareToVideoboardText;
    }

    public boolean isSectionSelectorEnabled() {
        return sectionSelectorEnabled;
    }

    public String getDirections() {
        return directions;
    }

    public String[] getVersions() {
        // Returns the stored array itself, so writing into it changes this object; null when the
        // key is absent.
        return versions;
    }

    /**
     * Empty when the feed has no instructions.
     */
    public CUEInstruction[] getInstructions() {
        // Builds a new zero-length array on every call without storing it, so the field stays null
        // and two calls return different array objects.
        return instructions == null ? new CUEInstruction[0] : instructions;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getBody() {
        return body;
    }

    public String getEmail() {
        return email;
    }

    public String getFomo() {
        return fomo;
    }

    public String getFomoButton() {
        return fomoButton;
    }

    public String getFooterLeftTitle() {
        return footerLeftTitle;
    }

    public String getFooterCenterTitle() {
        return footerCenterTitle;
    }

    public String getFooterRightTitle() {
        return footerRightTitle;
    }

    public String getFooterLeftBody() {
        return footerLeftBody;
    }

    public String getFooterCenterBody() {
        return footerCenterBody;
    }

    public String getFooterRightBody() {
        return footerRightBody;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
