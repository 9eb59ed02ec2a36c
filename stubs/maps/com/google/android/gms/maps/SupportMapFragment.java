/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device and cannot render here. Only the members the app calls; the map keeps what it is given.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** A plain view stands for the map; the map is handed to the callbacks once that view exists. */
public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> mCallbacks = new ArrayList<>();
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(224, 224, 208));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMap = new GoogleMap(view);
        for (OnMapReadyCallback callback : mCallbacks)
            deliver(callback);
        mCallbacks.clear();
    }

    /** Calls back on the main thread, as soon as the map's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap == null)
            mCallbacks.add(callback);
        else
            deliver(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap map = mMap;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
