/*
 * Holds one FAQ entry, a title and a body, filled by Gson from the "title" and "body" JSON keys or
 * set through the two-argument constructor.
 */
package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

public class CUEFaq {

    @SerializedName("title")
    private String mTitle;

    @SerializedName("body")
    private String mBody;


    public CUEFaq() {}

    public String getBody() {
        return mBody;
    }

    public String getTitle() {
        return mTitle;
    }

    public CUEFaq(String mTitle, String mBody) {
        this.mTitle = mTitle;
        this.mBody = mBody;
    }

}
