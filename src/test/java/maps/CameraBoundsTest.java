/*
 * Under Robolectric, builds a MapView and moves its camera with CameraBounds.boundsUpdate for a
 * 500 m radius around 39.2, -96.6. It then compares the bounds of that last camera move with a box
 * whose latitude half-span is 500 m over the mean Earth radius of 6371009 m, in degrees.
 */
package maps;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraBoundsTest {
    @Test
    public void mapShowsTheRadiusAroundTheCenter() {
        Context context = RuntimeEnvironment.getApplication();
        MapView map = new MapView(context);
        map.moveCamera(CameraBounds.boundsUpdate(context, new LatLng(39.2, -96.6), 500));
        LatLngBounds bounds = map.getBounds();
        double dLat = Math.toDegrees(500 / 6371009.0);
        // Meridians converge toward the poles, so the same 500 m spans more longitude. About
        // 0.004497° of latitude becomes about 0.005803° of longitude at 39.2°, since cos(39.2°) is
        // about 0.775.
        double dLng = dLat / Math.cos(Math.toRadians(39.2));
        assertEquals(39.2 - dLat, bounds.southwest.latitude, 1e-9);
        assertEquals(39.2 + dLat, bounds.northeast.latitude, 1e-9);
        assertEquals(-96.6 - dLng, bounds.southwest.longitude, 1e-9);
        assertEquals(-96.6 + dLng, bounds.northeast.longitude, 1e-9);
    }
}
