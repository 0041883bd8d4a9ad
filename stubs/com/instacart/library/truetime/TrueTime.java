// Stand-in for TrueTime (com.instacart.library.truetime, served only by JitPack): asks an NTP host
// for the time with commons-net and keeps the offset from the device clock.
package com.instacart.library.truetime;

import android.util.Log;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Date;

public class TrueTime {
    private static final String TAG = "TrueTime";
    private static final TrueTime INSTANCE = new TrueTime();

    private static volatile boolean initialized;
    private static volatile long offsetMs;

    private boolean loggingEnabled;
    private String ntpHost = "1.us.pool.ntp.org";

    public static TrueTime build() {
        return INSTANCE;
    }

    public synchronized TrueTime withLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
        return this;
    }

    public synchronized TrueTime withNtpHost(String host) {
        ntpHost = host;
        return this;
    }

    /** Throws IOException when the host can't be resolved or doesn't answer within 5 s. */
    public synchronized void initialize() throws IOException {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(Duration.ofSeconds(5));
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(ntpHost));
            info.computeDetails();
            Long offset = info.getOffset();
            if (offset == null) {
                throw new IOException("No usable NTP answer from " + ntpHost);
            }
            offsetMs = offset;
            initialized = true;
            if (loggingEnabled) {
                Log.d(TAG, "Offset from " + ntpHost + ": " + offset + " ms");
            }
        } finally {
            client.close();
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** NTP-corrected time once initialized, the device clock before that. */
    public static Date now() {
        return new Date(System.currentTimeMillis() + (initialized ? offsetMs : 0));
    }
}
