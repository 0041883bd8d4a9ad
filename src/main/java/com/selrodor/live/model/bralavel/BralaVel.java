package com.selrodor.live.model.bralavel;

import com.google.gson.annotations.SerializedName;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;

import java.util.List;

/**
 * Gson-mapped light show: a sequence of flashes in start order, plus the texts of its alert and
 * winner screens.
 */
public class BralaVel implements CUETriggerable {

    @SerializedName("service")
    private CUEService service;

    @SerializedName("sequence")
    private List<Flash> sequence;

    @SerializedName("alertTitle")
    private String alertTitle;

    @SerializedName("alertBody")
    private String alertBody;

    @SerializedName("alertButtonTitle")
    private String alertButtonTitle;

    @SerializedName("winnerMessage")
    private String winnerMessage;

    public BralaVel() {}

    @Override
    public int getType() {
        return 2;
    }

    /**
     * Ends with the last flash: the largest start time plus duration, 0 for an empty sequence.
     * Throws if the sequence is null.
     */
    @Override
    public long getLength() {
        long length = 0;
        for (Flash flash : sequence) {
            length = Math.max(length, flash.getStartTime() + flash.getDuration());
        }
        return length;
    }

    @Override
    public CUEService getService() {
        return service;
    }

    public List<Flash> getSequence() {
        return sequence;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getAlertBody() {
        return alertBody;
    }

    public String getAlertButtonTitle() {
        return alertButtonTitle;
    }

    public String getWinnerMessage() {
        return winnerMessage;
    }
}
