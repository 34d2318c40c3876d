/*
 * Builds one Directions API context on the first request and hands that same instance to every
 * later caller, optionally aimed at another server.
 */
package com.zenletia.fakegps.instrumentation;

import android.content.Context;

import com.zenletia.fakegps.R;
import com.google.maps.GeoApiContext;

import java.lang.reflect.Method;

public class GeolocationHelper {
    /**
     * The system property that points the Directions requests at another server (for example
     * "http://127.0.0.1:8089"); without it they go to Google's host.
     */
    public static final String PROPERTY_DIRECTIONS_URL = "fakegps.directions.url";
    /**
     * Shared by all callers; it is created lazily and guarded by the synchronized getter.
     */
    private static GeoApiContext geoApiContext;

    public static synchronized GeoApiContext getGeoContext(Context context) {
        if (geoApiContext == null) {
            GeoApiContext.Builder builder = new GeoApiContext.Builder()
                    .apiKey(context.getString(R.string.google_maps_key));
            // Read only when the context is first built; setting the property afterwards has no
            // effect on the cached context.
            String baseUrl = System.getProperty(PROPERTY_DIRECTIONS_URL);
            if (baseUrl != null) {
                try {
                    // The library keeps its base URL override package-private.
                    Method override = GeoApiContext.Builder.class.getDeclaredMethod("baseUrlOverride", String.class);
                    override.setAccessible(true);
                    override.invoke(builder, baseUrl);
                } catch (ReflectiveOperationException e) {
                    // A missing or inaccessible method fails the call with an unchecked exception
                    // instead of quietly using the default host.
                    throw new IllegalStateException(e);
                }
            }
            geoApiContext = builder.build();
        }
        return geoApiContext;
    }
}
