package com.zenletia.fakegps;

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

    @After
    public void stopHost() {
        host.close();
    }
}
