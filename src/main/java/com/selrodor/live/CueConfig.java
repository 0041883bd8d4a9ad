package com.selrodor.live;

public final class CueConfig {
    /**
     * Name of a CUE feed bundled at the root of assets/.
     */
    public static final String ASSET_NAME = "CUEDataV2.json";

    private CueConfig() {}
}
