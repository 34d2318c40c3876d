/*
 * Unit checks of three rules that need no screen: how often interstitials are shown, how stored
 * settings read back as numbers and booleans, and how the analog pad turns touches into an angle
 * and a power. Each test works on the application from the hosted test base. The pad test builds a
 * bare 200 by 200 view and feeds touches to it directly, with no activity involved.
 */
package com.zenletia.fakegps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.zenletia.fakegps.instrumentation.PreferencesUtils;
import com.zenletia.fakegps.ui.joystick.AnalogPad;
import com.zenletia.fakegps.ui.joystick.JoystickController;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RulesTest extends HostedTest {

    @Test
    public void interstitialsAreShownEveryThirdChance() {
        StringBuilder answers = new StringBuilder();
        // Each call counts as one chance, so six calls in a row give the pattern "nnynny": an ad
        // on the third call and on every third call after it.
        for (int i = 0; i < 6; i++) answers.append(PreferencesUtils.isShowInterstitialAd(host.app) ? 'y' : 'n');
        assertEquals("nnynny", answers.toString());
    }

    @Test
    public void settingsReadAsNumbersWithinTheirRanges() {
        PreferencesUtils.putString(host.app, PreferencesUtils.PREF_MIN_ALTITUDE, "20");
        PreferencesUtils.putString(host.app, PreferencesUtils.PREF_MAX_ALTITUDE, "21");
        // Fifty draws with min 20 and max 21 must all fall inside the closed range, ends included.
        for (int i = 0; i < 50; i++) {
            float altitude = PreferencesUtils.getRandomAltitude(host.app);
            assertTrue(altitude >= 20 && altitude <= 21);
        }
        // An empty stored string must read as 0 rather than fail to parse.
        PreferencesUtils.putString(host.app, PreferencesUtils.PREF_MIN_ALTITUDE, "");
        assertEquals(0, PreferencesUtils.getIntegerValue(host.app, PreferencesUtils.PREF_MIN_ALTITUDE));
        // With nothing stored, the tutorial flag reads true and the finish flag reads false.
        assertTrue(PreferencesUtils.getBoolean(host.app, PreferencesUtils.PREF_SHOW_TUTORIAL));
        assertFalse(PreferencesUtils.getBoolean(host.app, PreferencesUtils.PREF_SERVICE_GPS_FINISH));
    }

    @Test
    public void padReportsAngleNorthUpAndPowerToTheEdge() {
        List<float[]> reports = new ArrayList<>();
        View pad = new View(host.app);
        pad.layout(0, 0, 200, 200);
        new AnalogPad(host.app, new JoystickController.JoystickListener() {
            public void OnButtonPress(int id, float deg, float power) { reports.add(new float[]{deg, power}); }
            public void OnButtonUnPress(int id, float deg, float power) { reports.add(new float[]{-1, power}); }
        }, pad);
        // The pad's centre is (100, 100) and its radius is 100. (200, 100) is the right edge,
        // giving angle 0 and power 1. (100, 0) is the top edge, giving 90, so angles grow
        // counterclockwise with north up. (100, 150) is halfway down, giving 270 at power 0.5. The
        // centre gives power 0.
        float[][] touches = {{200, 100}, {100, 0}, {0, 100}, {100, 150}, {100, 100}};
        for (float[] t : touches) host.touch(pad, MotionEvent.ACTION_MOVE, t[0], t[1]);
        host.touch(pad, MotionEvent.ACTION_UP, 100, 100);
        // The final -1 is written by this test's unpress listener, not by the pad, and marks the
        // release report.
        float[][] expected = {{0, 1}, {90, 1}, {180, 1}, {270, 0.5f}, {0, 0}, {-1, 0}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], reports.get(i)[0], 0.01);
            assertEquals(expected[i][1], reports.get(i)[1], 0.01);
        }
    }
}
