package com.zalsavo.faar.service.location;

/**
 * Controls location scanning; a throttle factor above 1 spaces scans further apart.
 */
public interface ScanController {
  void setThrottleFactor(double factor);
}
