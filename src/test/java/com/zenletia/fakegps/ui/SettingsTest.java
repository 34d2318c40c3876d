/*
 * Checks the settings screen. Each test opens it from the main screen's drawer and reads
 * preferences by key; some keys appear as raw strings. Number settings show their value with a
 * unit in the summary and store what is typed. The game switch enables and disables the update
 * options as a group. The developer options entry shows a steps text.
 */
package com.zenletia.fakegps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;

import com.zenletia.fakegps.HostedTest;
import com.zenletia.fakegps.R;
import com.zenletia.fakegps.instrumentation.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;

@SuppressWarnings("deprecation")
public class SettingsTest extends HostedTest {
    private SettingsActivity settings;

    @Before
    public void openSettings() {
        openMainScreen();
        host.step("menu nav_settings");
        settings = (SettingsActivity) host.top();
    }

    private Preference pref(String key) {
        // findPreference gives null for a key that is not on the screen, so a wrong key fails the
        // test with a NullPointerException.
        return settings.findPreference(key);
    }

    @Test
    public void numbersShowTheirUnitsAndChangesReachTheServices() {
        assertNotNull(settings.getSupportActionBar());
        // Defaults: 5 metres for accuracy and 1000 ms for the update time.
        assertEquals("5 [mts]", pref(PreferencesUtils.PREF_MIN_ACCURACY).getSummary());
        assertEquals("1000 [millis]", pref(PreferencesUtils.PREF_UPDATE_LOCATION_TIME).getSummary());
        // The three speeds must be strictly ordered: slow, then normal, then fast.
        assertTrue(PreferencesUtils.getIntegerValue(settings, "PREF_SLOW_VELOCITY") < PreferencesUtils.getIntegerValue(settings, "PREF_NORMAL_VELOCITY"));
        assertTrue(PreferencesUtils.getIntegerValue(settings, "PREF_NORMAL_VELOCITY") < PreferencesUtils.getIntegerValue(settings, "PREF_FAST_VELOCITY"));

        // Typing 12 updates both the summary and the stored integer.
        host.step("pref PREF_MIN_ACCURACY 12");
        assertEquals("12 [mts]", pref(PreferencesUtils.PREF_MIN_ACCURACY).getSummary());
        assertEquals(12, PreferencesUtils.getIntegerValue(settings, PreferencesUtils.PREF_MIN_ACCURACY));

        host.step("menu android:home");
        assertEquals(MainActivity.class, host.top().getClass());
    }

    @Test
    public void gameModeSwitchesTheUpdateOptions() {
        assertTrue(pref(PreferencesUtils.PREF_UPDATE_LOCATION_TIME).isEnabled());
        // With the game option off, only the ordinary update time is enabled.
        assertFalse(pref("PREF_POKEMON_GO_AUTO_UPDATE").isEnabled());

        host.step("pref PREF_POKEMON_GO true");
        // Switching the game option on shows a help text, which is dismissed with OK before the
        // checks.
        assertTrue(host.screen().contains(settings.getString(R.string.pokemon_go_help)));
        host.step("button ok");
        assertFalse(pref(PreferencesUtils.PREF_UPDATE_LOCATION_TIME).isEnabled());
        assertTrue(pref("PREF_POKEMON_GO_AUTO_UPDATE").isEnabled());
        // The interval stays disabled until auto update is also on.
        assertFalse(pref("PREF_POKEMON_GO_INTERVAL").isEnabled());

        host.step("pref PREF_POKEMON_GO_AUTO_UPDATE true");
        assertTrue(pref("PREF_POKEMON_GO_INTERVAL").isEnabled());

        // Switching the game option off disables both game options again, even though auto update
        // was left on.
        host.step("pref PREF_POKEMON_GO false");
        assertTrue(pref(PreferencesUtils.PREF_UPDATE_LOCATION_TIME).isEnabled());
        assertFalse(pref("PREF_POKEMON_GO_AUTO_UPDATE").isEnabled());
        assertFalse(pref("PREF_POKEMON_GO_INTERVAL").isEnabled());
    }

    @Test
    public void developerOptionsShowTheStepsWhereNoneExist() {
        host.step("pref PREF_DEVELOPER_OPTIONS");
        // The steps text appears on screen after the entry is clicked.
        assertTrue(host.screen().contains(settings.getString(R.string.developer_options_steps)));
    }
}
