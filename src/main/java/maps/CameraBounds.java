/*
 * Builds a camera update that fits a circle of lockDistance meters around a center point. GeoMath
 * projects points due north, east, south and west, and their bounding box is framed in a square of
 * 256 dp converted to pixels, with no padding.
 */
package maps;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Calculate the updates for keeping a full radius shown in the map view.
 */
public class CameraBounds {
    public static CameraUpdate boundsUpdate(Context context, LatLng center, int lockDistance) {
        Resources r = context.getResources();
        // Example: on a 3x density screen 256 dp becomes 768 px; the int cast truncates any
        // fraction.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 256,
                r.getDisplayMetrics());

        return CameraUpdateFactory.newLatLngBounds(boundsAround(center, lockDistance), size, size, 0);
    }

    private static LatLngBounds boundsAround(LatLng center, double distance) {
        // The four compass points mark the circle's extent on each axis, so the box also covers
        // its corners beyond the circle.
        LatLng north = GeoMath.destinationPoint(center, distance, 0);
        LatLng east = GeoMath.destinationPoint(center, distance, 90);
        LatLng south = GeoMath.destinationPoint(center, distance, 180);
        LatLng west = GeoMath.destinationPoint(center, distance, 270);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        return builder
                .include(north)
                .include(east)
                .include(south)
                .include(west)
                .build();
    }
}
