package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped service shared by every triggerable. Its triggers list the symbols that start it.
 */
public class CUEService {

    @SerializedName("id")
    private int id;

    @SerializedName("modifiedDate")
    private String modifiedDate;

    @SerializedName("triggers")
    private CUETrigger[] triggers;

    public CUEService() {}

    public int getId() {
        return id;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public CUETrigger[] getTriggers() {
        return triggers;
    }
}
