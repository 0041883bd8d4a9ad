// Stand-in for the CUE engine SDK's com.selrodor.engine.CUEEngine (not served by any registry).
// The real engine listens to the microphone for triggers; this one hands the JSON of a trigger to
// the registered callback when the launcher or a test delivers it.
package com.selrodor.engine;

public class CUEEngine {
    private static final CUEEngine INSTANCE = new CUEEngine();

    private volatile CUEReceiverCallbackInterface receiverCallback;

    public static CUEEngine getInstance() {
        return INSTANCE;
    }

    /** Null stops delivery. */
    public void setReceiverCallback(CUEReceiverCallbackInterface callback) {
        receiverCallback = callback;
    }

    /** Hands one heard trigger (JSON as read by {@link CUETrigger#parse}) to the registered callback, if any. */
    public void deliver(String json) {
        CUEReceiverCallbackInterface callback = receiverCallback;
        if (callback != null) {
            callback.run(json);
        }
    }
}
