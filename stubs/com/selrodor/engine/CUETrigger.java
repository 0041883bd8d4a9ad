// Stand-in for the CUE engine SDK's com.selrodor.engine.CUETrigger: a heard trigger as the engine
// reports it, e.g. {"mode":0,"rawIndices":"3.14.15","latency":120}.
package com.selrodor.engine;

import org.json.JSONException;
import org.json.JSONObject;

public class CUETrigger {
    private final int mode;
    private final String rawIndices;
    private final int latency;

    private CUETrigger(int mode, String rawIndices, int latency) {
        this.mode = mode;
        this.rawIndices = rawIndices;
        this.latency = latency;
    }

    /** Throws JSONException when a key is missing or of the wrong type. */
    public static CUETrigger parse(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        return new CUETrigger(obj.getInt("mode"), obj.getString("rawIndices"), obj.getInt("latency"));
    }

    public int getMode() {
        return mode;
    }

    public String getRawIndices() {
        return rawIndices;
    }

    /** Detection latency in milliseconds. */
    public int getLatency() {
        return latency;
    }
}
