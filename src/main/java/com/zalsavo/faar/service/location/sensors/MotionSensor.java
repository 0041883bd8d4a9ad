package com.zalsavo.faar.service.location.sensors;

/**
 * Tells whether the device is currently moving.
 */
public interface MotionSensor {
  boolean isMoving();
}
