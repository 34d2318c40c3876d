/*
 * Test providers are kept by name in a concurrent set that every method here shares. Adding a
 * provider registers its name. Pushing a location first checks that the name is registered, then
 * hands a copy to Robolectric's simulated location. Removing a provider drops the name and clears
 * its last known location. Enabling goes through the ordinary provider enabled flag.
 */
package com.zenletia.fakegps;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric's LocationManager keeps no test providers. This one does as a device does: a
 * location pushed to a test provider becomes its last known one; a removed provider forgets it.
 */
@Implements(LocationManager.class)
public class TestProvidersShadow extends ShadowLocationManager {
    /**
     * Public, so tests can read which names the app registered.
     */
    public final Set<String> testProviders = ConcurrentHashMap.newKeySet();

    @Implementation
    protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite, boolean requiresCell,
                                   boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
                                   boolean supportsBearing, int powerUsage, int accuracy) {
        // All the flags are ignored and only the name is kept; adding the same name twice still
        // leaves one entry.
        testProviders.add(provider);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        // A push to a name that was never added, or was already removed, throws instead of being
        // dropped silently.
        if (!testProviders.contains(provider)) throw new IllegalArgumentException("no test provider " + provider);
        // A copy is simulated, so later changes to the caller's Location do not alter the stored
        // fix.
        simulateLocation(new Location(location));
    }

    @Implementation
    protected void clearTestProviderLocation(String provider) {
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        testProviders.remove(provider);
        // Without this, getLastKnownLocation would still return the last pushed fix after removal.
        setLastKnownLocation(provider, null);
    }
}
