/*
 * Drives the joystick overlay through the host's scripted steps. Each test first opens the main
 * screen, then sets the overlay permission, picks the joystick mode and taps the map. The running
 * service is then fetched from the host and its timer stopped. Ticks are called by hand, so each
 * movement can be measured as the change in the stored joystick point. The tests cover the
 * missing-permission path, pad direction and speed, closing the overlay, and the settings button
 * with and without the game option.
 */
package com.zenletia.fakegps.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.zenletia.fakegps.HostedTest;
import com.zenletia.fakegps.LoaderActivity;
import com.zenletia.fakegps.R;
import com.zenletia.fakegps.instrumentation.PreferencesUtils;
import com.zenletia.fakegps.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class JoystickTest extends HostedTest {

    @Before
    public void openMap() {
        openMainScreen();
    }

    private JoystickService startJoystick() {
        // The permission must be on before the mode is picked and the map tapped; the first test
        // below shows the mode returning without it.
        host.step("overlay on");
        host.step("click vJoystick");
        host.step("tap 100 100");
        JoystickService service = (JoystickService) host.services.get(JoystickService.class).get();
        // Ticks are driven by hand below.
        service.stopTimer();
        return service;
    }

    /**
     * Gives the change one tick makes to the stored point, as a latitude and longitude difference.
     * The tick is called with an empty list.
     */
    private LatLng tick(JoystickService service) {
        LatLng before = PreferencesUtils.getPointJoystick(host.app);
        service.onTimeUpdate(Collections.emptyList());
        LatLng after = PreferencesUtils.getPointJoystick(host.app);
        return new LatLng(after.latitude - before.latitude, after.longitude - before.longitude);
    }

    @Test
    public void withoutOverlayPermissionTheModesReturn() {
        host.step("overlay off");
        host.step("click vJoystick");
        host.step("tap 100 100");
        host.step("return");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Draw over other app permission not available"));
        assertNotNull(host.view("vGenerateRoute"));
    }

    @Test
    public void thePadMovesThePointBySpeedAndCloseEndsIt() {
        JoystickService service = startJoystick();
        assertNotNull(host.view("analog_pad"));
        assertNotNull(host.view("vStop"));

        // The press at (0.5, 0) is the top centre of the pad, so the tick must raise latitude and
        // leave longitude unchanged.
        host.step("press analog_pad 0.5 0");
        LatLng north = tick(service);
        assertTrue(north.latitude > 0);
        assertEquals(0, north.longitude, 1e-12);
        // The press at (1, 0.5) is the right edge, so the point moves east.
        host.step("press analog_pad 1 0.5");
        assertTrue(tick(service).longitude > 0);

        // The pad stays held at the right edge from the press above. Each speed is clicked before
        // its tick, so steps holds the eastward move at slow, medium and fast, in that order.
        double[] steps = new double[3];
        String[] speeds = {"vSlow", "vMedium", "vFast"};
        for (int i = 0; i < 3; i++) {
            host.step("click " + speeds[i]);
            steps[i] = tick(service).longitude;
        }
        assertTrue(host.screen().contains("[vFast: ic_speed_fast, selected]"));
        assertTrue(steps[0] < steps[1] && steps[1] < steps[2]);

        // After release, a tick must not move the point at all; the check allows zero tolerance.
        host.step("release analog_pad");
        assertEquals(0, tick(service).longitude, 0);

        // Closing must stop the service and bring back the map's normal controls.
        host.step("click vClose");
        assertNull(host.services.get(JoystickService.class));
        assertNotNull(host.view("vGenerateRoute"));
        assertNotNull(host.view("fabAction"));
    }

    @Test
    public void settingsOpensTheMainScreenOrInGameModeRepushesWithALoader() {
        startJoystick();
        host.step("click vSettings");
        assertEquals(MainActivity.class, host.top().getClass());

        // Turns the game option on by its raw key and stores a last mock position of latitude 1.5
        // and longitude 2.5. Settings must then push that position to the GPS provider and show
        // the loader first.
        PreferencesUtils.putBoolean(host.app, "PREF_POKEMON_GO", true);
        PreferencesUtils.setLastMockPosition(host.app, 1.5, 2.5);
        host.step("click vSettings");
        assertEquals(LoaderActivity.class, host.top().getClass());
        // Read back through the shadowed LocationManager, where a pushed test location becomes the
        // last known one.
        Location pushed = ((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        assertEquals(2.5, pushed.getLongitude(), 0);
        // After 1600 ms on the host's clock, the loader has given way to the main screen again.
        host.step("wait 1600");
        assertEquals(MainActivity.class, host.top().getClass());
    }
}
