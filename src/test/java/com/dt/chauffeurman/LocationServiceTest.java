/*
 * Checks that location fixes reaching the app's location service become the app-wide position and
 * drive the login screen's GPS indicator. The login activity is set up first so that it starts the
 * service. The intent it started is then found and used to build the service. After that, fixes
 * are pushed through the shadowed location manager, and the main looper is idled so their handling
 * runs before each group of assertions.
 */
package com.dt.chauffeurman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * Builds a fix with the given provider, position and accuracy. Speed is always 12 and the time
     * is now, which the speed assertion relies on.
     */
    private static Location fix(String provider, double lat, double lon, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setSpeed(12f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void fixesBecomeThePositionAndTheGpsStatus() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Lets delayed startup work run for 400 ms of looper time so the service start is
        // recorded.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        // Started services are queued in order, so any that are not LocationService are skipped.
        // If none matches, start ends null and the action check fails with a NullPointerException.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (start != null && !LocationService.class.getName().equals(start.getComponent().getClassName()))
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("START_SERVICE", start.getAction());
        Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        TextView status = (TextView) login.findViewById(R.id.gpsStatus);

        Location gps = fix(LocationManager.GPS_PROVIDER, 25.2048, 55.2708, 8f);
        shadowOf(manager).simulateLocation(gps);
        shadowOf(Looper.getMainLooper()).idle();
        // An 8 m GPS fix must be adopted as it is, set the sync status to "1" and show green text.
        assertEquals(8f, DispatchApp.getCurrentLocation().getAccuracy(), 0);
        assertEquals(25.2048, DispatchApp.getLatitude(), 1e-9);
        assertEquals(55.2708, DispatchApp.getRawLongitude(), 1e-9);
        assertEquals(12.0, DispatchApp.getSpeed(), 1e-9);
        assertEquals("1", DispatchApp.getGPSSyncStatus());
        assertEquals("GPS accuracy: 8.0", status.getText().toString());
        assertEquals(Color.parseColor("#00b200"), status.getCurrentTextColor());

        // A coarser 120 m network fix still replaces the position, but turns the status to "0" and
        // the text red.
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 25.3, 55.4, 120f));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25.3, DispatchApp.getLatitude(), 1e-9);
        assertEquals("0", DispatchApp.getGPSSyncStatus());
        assertEquals("GPS accuracy: 120.0", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
    }
}
