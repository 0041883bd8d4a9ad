package com.selrodor.live.model.live;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped live controller. type picks the flash processor (2 visual, 5 effect mapper); its
 * triggers play their flash at once when a live tone with their symbol is heard.
 */
public class LiveController {

    @SerializedName("type")
    private int type;

    @SerializedName("triggers")
    private List<CUELiveTrigger> triggers;

    public LiveController() {}

    public int getType() {
        return type;
    }

    public List<CUELiveTrigger> getTriggers() {
        return triggers;
    }
}
