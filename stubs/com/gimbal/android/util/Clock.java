// Stand-in for the Gimbal SDK's com.gimbal.android.util.Clock: the system clock and time zone.
package com.gimbal.android.util;

import java.util.TimeZone;

public class Clock {
    public TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
