/*
 * Raises the scan throttle factor to 1.5 on each location update that arrives while the device is
 * still and the local hour is in the quiet window. Updates while moving leave the throttle alone.
 * Lost locations are ignored, and every event is approved for delivery.
 */
package com.zalsavo.faar.service.location.policy;

import com.gimbal.android.util.Clock;
import com.zalsavo.faar.service.location.LocationListener;
import com.zalsavo.faar.service.location.LocationSample;
import com.zalsavo.faar.service.location.ScanController;
import com.zalsavo.faar.service.location.event.LocationEvent;
import com.zalsavo.faar.service.location.sensors.MotionSensor;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public final class QuietHoursPolicy implements LocationListener {

  private final Clock clock;
  /**
   * Must be assigned before a still-device update arrives during quiet hours, because it is
   * dereferenced there without a null check.
   */
  public ScanController throttle;
  private final MotionSensor motionSensor;

  public QuietHoursPolicy(Clock clock, MotionSensor motionSensor) {
    this.clock = clock;
    this.motionSensor = motionSensor;
  }

  @Override
  public final void onLocationUpdate(LocationEvent event) {
    if (motionSensor.isMoving()) {
      // don't throttle, if moving
    } else {
      // do throttle
      Calendar cal = new GregorianCalendar(clock.getTimeZone());
      cal.setTimeInMillis(clock.currentTimeMillis());
      int currentHour = cal.get(Calendar.HOUR_OF_DAY);
      // The hour comes from the injected Clock in its own time zone, so hours 23 and 5 are quiet
      // while 6 and 21 are not.
      boolean quietHours = currentHour >= 22 || currentHour < 6; // 10pm to 6am
      // between 10pm and 6am
      if (quietHours) {
        throttle.setThrottleFactor(1.5);
      }
    }
  }

  @Override
  public final void onLocationLost(LocationEvent event) {
    // nothing to do
  }

  @Override
  public final boolean shouldDeliver(LocationEvent event, List<LocationSample> list) {
    return true;
  }

}
