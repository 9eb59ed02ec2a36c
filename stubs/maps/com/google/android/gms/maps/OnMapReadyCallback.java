/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device and cannot render here. Only the members the app calls; the map keeps what it is given.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
