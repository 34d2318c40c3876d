/*
 * Drives the main screen's map modes through Host steps and checks the resulting markers,
 * polylines, camera target, dialogs and toasts. The cases are typed coordinates, a route drawn
 * from the DirectionsServer answer, a route made of taps, and the help dialogs shown while mock
 * location is denied.
 */
package com.zenletia.fakegps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class MapTest extends HostedTest {

    @Before
    public void openMap() {
        openMainScreen();
    }

    @Test
    public void setLocationPutsAMarkerMovesTheCameraAndIsRemembered() {
        host.step("click ivSelectLocation");
        host.step("type etGoToLocation 40.7128,-74.0060");
        host.step("button ok");
        assertNull(host.dialog());
        GoogleMap map = host.map();
        assertEquals(new LatLng(40.7128, -74.0060), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(40.7128, -74.0060), map.getCameraTarget());

        host.step("click ivSelectLocation");
        // Reopening the dialog shows the last accepted location again.
        assertEquals("40.7128,-74.0060", ((EditText) host.view("etGoToLocation")).getText().toString());
    }

    @Test
    public void badLocationsKeepTheDialogOpen() {
        host.step("click ivSelectLocation");
        for (String bad : new String[]{"abc", "123,"}) {
            // Resetting first means getTextOfLatestToast reflects only this round, so the first
            // round's toast cannot satisfy the second round's check.
            ShadowToast.reset();
            host.step("type etGoToLocation " + bad);
            host.step("button ok");
            assertEquals(host.app.getString(R.string.please_enter_a_valid_location), ShadowToast.getTextOfLatestToast());
            assertNotNull(host.dialog());
        }
        assertEquals(0, host.map().getMarkers().size());
    }

    @Test
    public void generatedRouteIsDrawnFromTheDirectionsAnswer() {
        host.step("click vGenerateRoute");
        // The taps are map pixels, and the second lies lower on screen, so the end of the route is
        // south of the start, which the last check relies on.
        host.step("tap 100 60");
        host.step("tap 100 300");
        // The wait lets the Directions answer arrive and be drawn, since waitMillis runs the
        // looper and settle() as real time passes.
        host.step("wait 1500");
        GoogleMap map = host.map();
        assertEquals(1, map.getPolylines().size());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertTrue(route.size() > 2);
        assertEquals(2, map.getMarkers().size());
        assertEquals(route.get(0), map.getMarkers().get(0).getPosition());
        // The first point comes from the upper tap, so its latitude must exceed the last point's
        // by more than 0.009.
        assertTrue(route.get(0).latitude - route.get(route.size() - 1).latitude > 0.009);
    }

    @Test
    public void aLostConnectionOrTheSameStartAndEndHasNoRoute() {
        for (String network : new String[]{"off", "on"}) {
            // The first round runs with the server stopped. The second restarts it at the same
            // address but taps one point twice. Both rounds must end with the no-route toast and
            // no line.
            host.step("network " + network);
            ShadowToast.reset();
            host.step("click vGenerateRoute");
            host.step("tap 100 100");
            host.step("tap 100 100");
            host.step("wait 1500");
            assertNull(host.dialog());
            assertEquals(host.app.getString(R.string.not_route_available), ShadowToast.getTextOfLatestToast());
            assertEquals(0, host.map().getPolylines().size());
        }
    }

    @Test
    public void customRouteFollowsTheTaps() {
        host.step("click vCustomRoute");
        host.step("tap 10 10");
        host.step("tap 100 100");
        host.step("tap 200 50");
        GoogleMap map = host.map();
        List<Marker> markers = map.getMarkers();
        assertEquals(3, markers.size());
        assertEquals(1, map.getPolylines().size());
        for (int i = 0; i < 3; i++) {
            assertEquals(markers.get(i).getPosition(), map.getPolylines().get(0).getPoints().get(i));
        }
        // The second tap is lower on screen (y 100 against 10), so its latitude must be smaller.
        assertTrue(markers.get(1).getPosition().latitude < markers.get(0).getPosition().latitude);
    }

    @Test
    public void withoutMockLocationEachModeShowsTheHelp() {
        host.step("mock off");
        for (String mode : new String[]{"vGenerateRoute", "vCustomRoute", "vJoystick"}) {
            host.step("click " + mode);
            assertNotNull(host.dialog());
            host.step("button cancel");
        }
        host.step("click vJoystick");
        host.step("button ok");
        // No developer settings screen exists here, so the steps to enable them show.
        assertNotNull(host.dialog());
        assertTrue(host.screen().contains(host.app.getString(R.string.developer_options_steps)));
    }
}
