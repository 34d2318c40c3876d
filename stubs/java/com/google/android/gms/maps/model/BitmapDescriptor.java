// Stand-in for Google Maps (needs Google Play services, not runnable here): a marker's image, which
// no renderer draws here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
