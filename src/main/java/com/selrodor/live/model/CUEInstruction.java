/*
 * Holds one instruction row, a title, a subtitle and an image id; Gson fills it through the
 * no-argument constructor, and the three-argument constructor builds rows in code.
 */
package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped instruction row. image is a drawable resource id.
 */
public class CUEInstruction {

    @SerializedName("title")
    private String title;

    @SerializedName("subtitle")
    private String subtitle;

    /**
     * Reads 0 when the JSON has no "image" key.
     */
    @SerializedName("image")
    private int image;

    public CUEInstruction() {}

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getImage() {
        return image;
    }

    public CUEInstruction(String title, String subtitle, int image) {
        this.title = title;
        this.subtitle = subtitle;
        this.image = image;
    }
}
