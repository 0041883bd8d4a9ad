package maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Helpers for using distances to calculate points on a globe.
 */
public class GeoMath {
    /**
     * Get a destination point from the current point projecting a given distance and bearing.
     *
     * @param source    Source Point
     * @param distance  Distance to destination in meters
     * @param bearing   Bearing to destination in degrees
     * @return LatLng form of the destination point
     */
    public static LatLng destinationPoint(LatLng source, double distance, double bearing) {
        // radius of the earth
        double r = 6371009;

        // Angular distance in radians. E.g. 6371009 m gives exactly 1 radian, and 1000 m about
        // 0.000157.
        double delta = distance / r;
        double theta = Math.toRadians(bearing);
        double phi1 = Math.toRadians(source.latitude);
        double lamda1 = Math.toRadians(source.longitude);

        double cosDelta = Math.cos(delta);
        double sinDelta = Math.sin(delta);
        double sinPhi1 = Math.sin(phi1);
        double cosPhi1 = Math.cos(phi1);
        double sinTheta = Math.sin(theta);
        double cosTheta = Math.cos(theta);


        // Destination point
        // sine of the latitude
        double sinPhi2 = (cosDelta * sinPhi1) + (sinDelta * cosPhi1 * cosTheta);
        // The sine is used directly here and through asin below.
        double lamda2 = Math.atan2(sinDelta * cosPhi1 * sinTheta, cosDelta - (sinPhi1 * sinPhi2));

        // lamda2 is an offset added to the source longitude. Both results are converted back to
        // degrees.
        return new LatLng(Math.toDegrees(Math.asin(sinPhi2)), Math.toDegrees(lamda1 + lamda2));
    }
}
