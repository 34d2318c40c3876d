// Stand-in for Google Maps (needs Google Play services, not runnable here): a line on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<LatLng> points;

    /**
     * Built from options here, while real polylines come from GoogleMap.addPolyline.
     */
    public Polyline(PolylineOptions options) {
        points = options.getPoints();
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
