/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device and cannot render here. Only the members the app calls; the map keeps what it is given.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer { LEGACY, LATEST }

    private MapsInitializer() { }

    /** Always succeeds (0) and reports the renderer to the callback. */
    public static synchronized int initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null)
            callback.onMapsSdkInitialized(preferredRenderer);
        return 0;
    }
}
