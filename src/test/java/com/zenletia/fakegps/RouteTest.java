/*
 * Covers route playback: play, pause, resume and stop, the codes broadcast on each change, the
 * points written to the GPS provider, notifications, restoring state after a relaunch, and the
 * spacing of travel points at each speed. A receiver registered before launch collects every
 * broadcast code in states. Custom routes drawn from nearby taps keep each run within a few
 * seconds.
 */
package com.zenletia.fakegps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;

import co.uk.rushorm.core.RushSearch;

import com.google.android.gms.maps.model.LatLng;
import com.zenletia.fakegps.instrumentation.PreferencesUtils;
import com.zenletia.fakegps.models.LocationPosition;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RouteTest extends HostedTest {
    /**
     * Codes from each broadcast, in the order they arrive. The tests expect 22 after play, 33
     * after pause and 44 when the route ends or is stopped.
     */
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void openMapAndListen() {
        // The update time is stored as a string preference, and this short value lets the waits
        // below cover several updates.
        PreferencesUtils.putString(host.app, PreferencesUtils.PREF_UPDATE_LOCATION_TIME, "100");
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra("ARG_ACTION_GPS_SERVICE", 0));
            }
        }, new IntentFilter(host.app.getPackageName() + ".ACTION_CHANGE_GPS_MOCK"));
        openMainScreen();
    }

    /**
     * A three-point custom route at fast speed; its points are only 10 pixels apart, so playback
     * finishes within the waits below.
     */
    private void drawRoute() {
        host.step("click vFast");
        host.step("click vCustomRoute");
        host.step("tap 100 100");
        host.step("tap 110 100");
        host.step("tap 110 110");
    }

    private Location gps() {
        return ((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    private String fabIcon() {
        ImageView fab = (ImageView) host.view("fabAction");
        // Returns the drawable's resource entry name, so icons can be compared by name.
        return host.app.getResources().getResourceEntryName(shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void playWalksTheRouteWithPausesAndEnds() {
        drawRoute();
        List<LatLng> taps = host.map().getPolylines().get(0).getPoints();
        host.step("click fabAction");
        // Play sends exactly one broadcast, switches the button to the pause icon and posts one
        // notification.
        assertEquals(Arrays.asList(22), states);
        assertEquals("ic_pause_black_24dp", fabIcon());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        host.step("wait 700");
        host.step("click fabAction");
        assertEquals(Arrays.asList(22, 33), states);
        assertEquals("ic_play_arrow_black_24dp", fabIcon());
        host.step("wait 300");
        Location held = gps();
        // After 700 ms of play and 300 ms of pause, the held point must not be the route's last
        // tap yet.
        assertTrue(held.getLatitude() != taps.get(2).latitude);
        host.step("wait 500");
        // An unchanged longitude after another 500 ms shows that the pause holds the position.
        assertEquals(held.getLongitude(), gps().getLongitude(), 0);

        host.step("click fabAction");
        // Resuming and waiting 4.5 seconds lets the route finish, which adds 22 and then 44.
        host.step("wait 4500");
        assertEquals(Arrays.asList(22, 33, 22, 44), states);
        // The rows keep six significant digits, as SQLite text does on a device.
        assertEquals(taps.get(2).latitude, gps().getLatitude(), 1e-4);
        assertEquals(taps.get(2).longitude, gps().getLongitude(), 1e-4);
        assertTrue(gps().getAccuracy() >= 5 && gps().getAccuracy() <= 15);
        assertTrue(gps().getAltitude() >= 10 && gps().getAltitude() <= 50);
        // Once the route ends, the mode buttons are shown again, and markers and notification are
        // gone.
        assertNotNull(host.view("vGenerateRoute"));
        assertEquals(0, host.map().getMarkers().size());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void stopEndsAtOnceAndPlayThenNeedsARoute() {
        drawRoute();
        host.step("click fabAction");
        // Stop ends playback at once, so 44 follows 22 with no wait in between.
        host.step("click vStop");
        // vStop stops the joystick too, which says 99.
        assertEquals(Arrays.asList(22, 44, 99), states);
        assertEquals(0, host.map().getPolylines().size());
        host.step("click fabAction");
        assertEquals(host.app.getString(R.string.please_select_or_generate_a_route), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slowerSpeedsMakeCloserTravelPoints() {
        // Two legs of 0.001 degrees each. The step bound is the speed's preference value divided
        // by 100000; for example, a value of 10 gives 0.0001, so each leg needs at least 10 gaps.
        List<LatLng> route = Arrays.asList(new LatLng(0, 0), new LatLng(0.001, 0), new LatLng(0.001, 0.001));
        int[] counts = new int[2];
        String[] speeds = {"PREF_SLOW_VELOCITY", "PREF_FAST_VELOCITY"};
        for (int i = 0; i < 2; i++) {
            PreferencesUtils.putString(host.app, PreferencesUtils.PREF_VELOCITY_SELECTED, speeds[i]);
            LocationPosition.generatePointsTravel(host.app, route);
            // generatePointsTravel writes the points as rows, and RushSearch reads them back from
            // the database.
            List<LocationPosition> points = new RushSearch().find(LocationPosition.class);
            counts[i] = points.size();
            // The last point must sit exactly on the route's final longitude.
            assertEquals(0.001, points.get(points.size() - 1).getLongitude(), 0);
            double step = PreferencesUtils.getIntegerValue(host.app, speeds[i]) / 100000d;
            for (int p = 1; p < points.size(); p++) {
                // Every gap between consecutive points must fit within the step, and 1e-12 allows
                // for rounding.
                assertTrue(Math.hypot(points.get(p).getLatitude() - points.get(p - 1).getLatitude(),
                        points.get(p).getLongitude() - points.get(p - 1).getLongitude()) <= step + 1e-12);
            }
        }
        assertTrue(counts[0] > counts[1]);
    }

    @Test
    public void reopeningAfterAPauseRestoresSpeedRouteAndPlay() {
        drawRoute();
        host.step("click vSlow");
        host.step("click fabAction");
        host.step("click fabAction");
        // Relaunches through the splash. The new main screen must restore slow speed, the two
        // markers, the line and the play icon from the paused state.
        host.launch().step("wait 1300");
        assertTrue(host.screen().contains("[vSlow: ic_speed_slow, selected]"));
        assertEquals(2, host.map().getMarkers().size());
        assertEquals(1, host.map().getPolylines().size());
        assertEquals("ic_play_arrow_black_24dp", fabIcon());
        host.step("click fabAction");
        // Play from the restored state sends a fresh 22 after the earlier 22 and 33.
        assertEquals(Arrays.asList(22, 33, 22), states);
    }

    @Test
    public void playAsksForNotificationsAndShowsThemOnceGranted() {
        drawRoute();
        host.step("click fabAction");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(host.top()).getLastRequestedPermission().requestedPermissions[0]);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification posted before the grant, so the count afterwards shows that
        // granting posts one.
        nm.cancelAll();
        host.step("permissions grant");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void removeFakeLocationRemovesTheTestProviders() {
        drawRoute();
        host.step("click fabAction");
        host.step("wait 300");
        host.step("click vStop");
        assertNotNull(gps());
        host.step("menu nav_remove_fake_location");
        assertNotNull(host.dialog());
        TestProvidersShadow providers = Shadow.extract(host.app.getSystemService(Context.LOCATION_SERVICE));
        // After the menu action, the shadow must hold no test providers and the GPS provider must
        // have no last location.
        assertTrue(providers.testProviders.isEmpty());
        assertNull(gps());
    }
}
