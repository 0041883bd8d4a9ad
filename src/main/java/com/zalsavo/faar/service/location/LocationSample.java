package com.zalsavo.faar.service.location;

/**
 * One recorded location reading, passed to listeners in a list of recent samples.
 */
public class LocationSample {
}
