// Stand-in for the CUE engine SDK's com.selrodor.engine.CUEReceiverCallbackInterface.
package com.selrodor.engine;

public interface CUEReceiverCallbackInterface {
    /** Receives the engine's JSON for a heard trigger. */
    void run(String symbolsJson);
}
