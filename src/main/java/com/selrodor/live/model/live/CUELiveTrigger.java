package com.selrodor.live.model.live;

import com.google.gson.annotations.SerializedName;
import com.selrodor.live.model.bralavel.Flash;

/**
 * Gson-mapped live trigger: the flash played when its symbol is heard as a live tone.
 */
public class CUELiveTrigger {

    @SerializedName("symbol")
    private String symbol;

    @SerializedName("flash")
    private Flash flash;

    public CUELiveTrigger() {}

    public String getSymbol() {
        return symbol;
    }

    public Flash getFlash() {
        return flash;
    }
}
