package com.sagacom.lazer1033;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.WallabyStandIn;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Before
    public void setUp() {
        Host.setUp();
        WallabyStandIn.reset();
    }

    @Test
    public void launcherStartsAndRequestsItsConfig() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 100 && WallabyStandIn.requests.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(WallabyStandIn.requests.toString(), WallabyStandIn.requests.stream().anyMatch(p -> p.endsWith("/config")));
    }
}
