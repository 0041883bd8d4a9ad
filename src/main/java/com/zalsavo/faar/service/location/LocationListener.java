package com.zalsavo.faar.service.location;

import com.zalsavo.faar.service.location.event.LocationEvent;

import java.util.List;

/**
 * Receives location updates and losses, and decides whether an event is delivered.
 */
public interface LocationListener {
  void onLocationUpdate(LocationEvent event);

  void onLocationLost(LocationEvent event);

  boolean shouldDeliver(LocationEvent event, List<LocationSample> list);
}
