package com.selrodor.live;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide demo switch; off unless something turns it on.
 */
public final class DemoFlags {
    public static final AtomicBoolean demoMode = new AtomicBoolean(false);

    private DemoFlags() {}
}
