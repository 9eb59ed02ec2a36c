/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device and cannot render here. Only the members the app calls; the map keeps what it is given.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public final class GoogleMap {
    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private boolean mMyLocationEnabled;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f);

    GoogleMap(View view) {
        mView = view;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * A bounds update needs the view's size, as on a device: with no size yet it throws
     * IllegalStateException. The zoom is the largest whose Mercator span fits the view (256 px
     * tiles at zoom 0).
     */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            mCameraPosition = update.position;
            return;
        }
        int width = mView.getWidth() - 2 * update.padding;
        int height = mView.getHeight() - 2 * update.padding;
        if (width <= 0 || height <= 0)
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
        double lngSpan = (update.bounds.northeast.longitude - update.bounds.southwest.longitude) / 360;
        double latSpan = (mercator(update.bounds.northeast.latitude) - mercator(update.bounds.southwest.latitude)) / (2 * Math.PI);
        double zoom = Math.min(log2(width / 256.0 / Math.max(lngSpan, 1e-9)), log2(height / 256.0 / Math.max(latSpan, 1e-9)));
        mCameraPosition = new CameraPosition(update.bounds.getCenter(), (float) Math.max(0, Math.min(21, zoom)));
    }

    private static double mercator(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
