/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device and cannot render here. Only the members the app calls; the map keeps what it is given.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> mPoints;
    private boolean mVisible = true;

    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void remove() {
        mVisible = false;
    }
}
