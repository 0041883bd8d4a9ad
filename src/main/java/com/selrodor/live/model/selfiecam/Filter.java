/*
 * Holds a selfie-cam filter's name and URL, read by Gson from the "name" and "url" keys or passed
 * in through the two-argument constructor.
 */
package com.selrodor.live.model.selfiecam;

import com.google.gson.annotations.SerializedName;

public class Filter {

    @SerializedName("name")
    private String name;

    @SerializedName("url")
    private String url;

    public Filter() {}

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Filter(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
