// Stand-in for Google Maps (needs Google Play services, not runnable here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
