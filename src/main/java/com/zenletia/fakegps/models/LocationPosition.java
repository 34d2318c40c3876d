/*
 * Persists a route as evenly spaced travel points through the Rush ORM. generatePointsTravel turns
 * a list of route corners into those rows.
 */
package com.zenletia.fakegps.models;

import android.content.Context;

import co.uk.rushorm.core.RushCore;
import co.uk.rushorm.core.RushObject;

import com.zenletia.fakegps.instrumentation.PreferencesUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * One travel point of the route that MockGpsService plays, a row per point in route order.
 */
public class LocationPosition extends RushObject {
    /**
     * Plain degrees, copied from the route's LatLng values.
     */
    private double latitude;
    private double longitude;

    public LocationPosition() {
    }

    public LocationPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Replaces the stored rows with points along the route, one per 250 ms tick: the selected
     * speed's setting / 100000 degrees apart (0.00001 with no speed selected), and the route's
     * last point.
     */
    public static void generatePointsTravel(Context context, List<LatLng> route) {
        String velocity = PreferencesUtils.getString(context, PreferencesUtils.PREF_VELOCITY_SELECTED);
        // The selected-speed setting holds the key of another numeric setting, and that setting's
        // value is the speed.
        double step = velocity.isEmpty() ? 0.00001 : PreferencesUtils.getIntegerValue(context, velocity) / 100000d;
        // A zero, negative or unparsable speed falls back to the minimum step.
        if (step <= 0) {
            step = 0.00001;
        }

        List<LocationPosition> points = new ArrayList<>();
        for (int i = 0; i + 1 < route.size(); i++) {
            LatLng from = route.get(i);
            LatLng to = route.get(i + 1);
            double dLat = to.latitude - from.latitude;
            double dLng = to.longitude - from.longitude;
            // Example: from (0, 0) to (0.0003, 0.0004) the distance is 0.0005 degrees. With step
            // 0.00005 that gives 10 points, at s/10 of the way, from the start up to but not
            // including the end. A zero-length segment still yields its start point.
            int steps = (int) Math.max(1, Math.ceil(Math.hypot(dLat, dLng) / step));
            for (int s = 0; s < steps; s++) {
                points.add(new LocationPosition(from.latitude + dLat * s / steps, from.longitude + dLng * s / steps));
            }
        }
        // The route must hold at least one point; a single-point route gives exactly one row.
        LatLng last = route.get(route.size() - 1);
        points.add(new LocationPosition(last.latitude, last.longitude));

        // Deleting first means only the newest route's rows remain.
        RushCore.getInstance().deleteAll(LocationPosition.class);
        RushCore.getInstance().save(points);
    }
}
