/*
 * Gives each test a fresh Host and destroys any services the test left running, so one test's
 * background work does not carry into the next.
 */
package com.zenletia.fakegps;

import com.zenletia.fakegps.instrumentation.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test runs the app in a Host and ends its services afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    protected Host host;

    @Before
    public void startHost() throws Exception {
        host = new Host();
    }

    /** Starts the app as on every start after the first: splash, then the main screen. */
    protected void openMainScreen() {
        // Clearing the tutorial flag sends the splash straight to the main screen; the 1300 ms
        // wait is the time LaunchTest shows the splash needs to hand over.
        PreferencesUtils.putBoolean(host.app, PreferencesUtils.PREF_SHOW_TUTORIAL, false);
        host.launch().step("wait 1300");
    }

    @After
    public void stopHost() {
        host.close();
    }
}
