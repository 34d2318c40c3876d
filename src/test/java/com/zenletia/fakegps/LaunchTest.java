/*
 * Checks the three ways in after the splash. The first start shows the tutorial and then the main
 * screen. Later starts go straight to the main screen. The tutorial opened from the drawer returns
 * to the existing main screen.
 */
package com.zenletia.fakegps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenletia.fakegps.instrumentation.PreferencesUtils;
import com.zenletia.fakegps.ui.IntroActivity;
import com.zenletia.fakegps.ui.MainActivity;
import com.zenletia.fakegps.ui.SplashScreenActivity;

import org.junit.Test;

public class LaunchTest extends HostedTest {

    @Test
    public void firstStartShowsTheTutorialWhichLeadsToTheMainScreen() {
        host.launch();
        assertEquals(SplashScreenActivity.class, host.top().getClass());
        host.step("wait 1300");
        assertEquals(IntroActivity.class, host.top().getClass());
        // The flag is already cleared while the tutorial is showing, so a relaunch at this point
        // would skip the tutorial.
        assertFalse(PreferencesUtils.getBoolean(host.app, PreferencesUtils.PREF_SHOW_TUTORIAL));

        host.step("click btnDone");
        assertEquals(MainActivity.class, host.top().getClass());
        // A stack of one proves that the splash and the tutorial both finished and were removed by
        // settle().
        assertEquals(1, host.stack.size());
    }

    @Test
    public void laterStartsOpenTheMainScreen() {
        openMainScreen();
        assertEquals(MainActivity.class, host.top().getClass());
    }

    @Test
    public void tutorialFromTheDrawerClosesBackToTheMainScreen() {
        openMainScreen();
        MainActivity main = (MainActivity) host.top();
        host.step("menu nav_tutorial");
        assertEquals(IntroActivity.class, host.top().getClass());
        host.step("back");
        // Compares the instance, not the class, so back must not have created a new MainActivity.
        assertEquals(main, host.top());
        assertEquals(1, host.stack.size());
    }
}
