package com.zalsavo.faar.service.location.event;

/**
 * A location update or loss reported to location listeners.
 */
public class LocationEvent {
}
