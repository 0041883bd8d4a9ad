/*
 * Checks QuietHoursPolicy against a table of Tokyo wall-clock times. A fake Clock returns the
 * fixed zone and the test's `now`, a lambda reports the `moving` flag, and the policy's throttle
 * hook is replaced by one that records the factor it receives, so each case reads back what
 * onLocationUpdate passed on.
 */
package com.zalsavo.faar.service.location.policy;

import static org.junit.Assert.assertEquals;

import com.gimbal.android.util.Clock;
import com.zalsavo.faar.service.location.event.LocationEvent;

import org.junit.Test;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class QuietHoursPolicyTest {
    private final TimeZone zone = TimeZone.getTimeZone("Asia/Tokyo");
    private long now;
    private boolean moving;
    private double factor;

    @Test
    public void throttlesOnlyWhenStillFrom10pmTo6amInTheClocksZone() {
        QuietHoursPolicy policy = new QuietHoursPolicy(new Clock() {
            @Override
            public TimeZone getTimeZone() {
                return zone;
            }

            @Override
            public long currentTimeMillis() {
                return now;
            }
        }, () -> moving);
        policy.throttle = factor -> this.factor = factor;
        // {hour, minute, moving (1), expected factor}
        double[][] cases = {{21, 59, 0, 0}, {22, 0, 0, 1.5}, {5, 59, 0, 1.5}, {6, 0, 0, 0}, {23, 0, 1, 0}};
        // Both edges of the window are checked: 21:59 and 6:00 expect no throttle call, 22:00 and
        // 5:59 expect 1.5, and 23:00 while moving expects none.
        for (double[] c : cases) {
            GregorianCalendar time = new GregorianCalendar(zone);
            time.set(2024, 0, 10, (int) c[0], (int) c[1], 0);
            now = time.getTimeInMillis();
            moving = c[2] == 1;
            // Reset so that a case where the policy never calls throttle reads as 0.
            factor = 0;
            policy.onLocationUpdate(new LocationEvent());
            assertEquals(c[0] + ":" + c[1], c[3], factor, 0);
        }
    }
}
