/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device and cannot render here. Only the members the app calls; the map keeps what it is given.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;
    private boolean mVisible = true;

    public Marker(MarkerOptions options) {
        mPosition = options.position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void remove() {
        mVisible = false;
    }
}
