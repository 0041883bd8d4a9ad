package com.selrodor.live.model;

/**
 * A service that a heard trigger can start: light show, selfie cam, trivia game or UPN.
 */
public interface CUETriggerable {

    /**
     * Type code: 1 UPN, 2 light show, 3 selfie cam, 4 trivia.
     */
    int getType();

    /**
     * Run time in milliseconds. Zero, negative and Long.MAX_VALUE mean no valid length.
     */
    long getLength();

    CUEService getService();
}
