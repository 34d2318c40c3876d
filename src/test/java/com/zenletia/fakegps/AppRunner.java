/*
 * Drives a Host through a semicolon-separated script read from the steps system property, which
 * defaults to one 1.5-second wait. It prints the screen after launch and again after every step.
 */
package com.zenletia.fakegps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher activity, as a user does, and prints the screen after each
 * step of -Dsteps ("wait 1500; click vGenerateRoute; ...", see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void run() throws Exception {
        Host host = new Host().launch();
        System.out.println("> start\n" + host.screen());
        for (String step : System.getProperty("steps", "wait 1500").split(";")) {
            // Skips empty pieces, such as the one after a trailing semicolon.
            if (step.isBlank()) continue;
            host.step(step);
            System.out.println("> " + step.trim() + "\n" + host.screen());
        }
        host.close();
    }
}
