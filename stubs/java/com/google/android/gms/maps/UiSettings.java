// Stand-in for Google Maps (needs Google Play services, not runnable here): the map's controls.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * All setters here ignore their argument, unlike the real controls.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
