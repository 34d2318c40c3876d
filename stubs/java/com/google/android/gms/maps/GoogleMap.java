// Stand-in for Google Maps (needs Google Play services, not runnable here): no tiles are drawn; the
// map keeps its markers, lines and camera, and hands taps on its view to the click listener.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private OnMapClickListener onMapClickListener;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Ignored here; the real map turns on its location layer, and throws a SecurityException
     * without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * No location layer runs here, so there is no fix of its own.
     */
    public Location getMyLocation() {
        return null;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once, unlike the real map, which animates the camera over time.
        moveCamera(update);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /**
     * A tap at (x, y) on a view of the given size: a linear projection around the camera target,
     * 256 pixels for the whole world at zoom 0.
     */
    void onTap(float x, float y, int width, int height) {
        if (onMapClickListener == null) {
            return;
        }
        double degreesPerPixel = 360 / (256 * Math.pow(2, cameraZoom));
        onMapClickListener.onMapClick(new LatLng(cameraTarget.latitude + (height / 2f - y) * degreesPerPixel,
                cameraTarget.longitude + (x - width / 2f) * degreesPerPixel));
    }
}
