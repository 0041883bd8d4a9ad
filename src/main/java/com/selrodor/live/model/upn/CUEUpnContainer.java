package com.selrodor.live.model.upn;

import com.google.gson.annotations.SerializedName;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;

/**
 * Gson-mapped UPN service: the service that triggers it and the notification it shows.
 */
public class CUEUpnContainer implements CUETriggerable {

    @SerializedName("service")
    private CUEService service;

    @SerializedName("upn")
    private CUEUpn upn;

    public CUEUpnContainer() {}

    @Override
    public int getType() {
        return 1;
    }

    /**
     * A UPN has no show time: it never expires and is never restored after a restart.
     */
    @Override
    public long getLength() {
        return Long.MAX_VALUE;
    }

    @Override
    public CUEService getService() {
        return service;
    }

    public CUEUpn getUpn() {
        return upn;
    }
}
