/*
 * Flattens a successful directions exchange into plain values: endpoints from the request,
 * distance, duration and their texts from the response's first leg, and the decoded route path.
 */
package it.selbera.milanointaxi.client.api;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class DirectionsData {
    public LatLng Origin;
    public LatLng Destination;
    public int Distance;
    public int Duration;
    public String DistanceText;
    public String DurationText;
    public ArrayList<LatLng> Route;

    public DirectionsData(DirectionsRequest request, DirectionsResponse response) {
        Origin = request.Origin;
        Destination = request.Destination;
        // The response must hold at least one route with a leg, because these Integer getters are
        // unboxed into int fields.
        Distance = response.getDistance();
        Duration = response.getDuration();
        DistanceText = response.getDistanceText();
        DurationText = response.getDurationText();

        Route = response.getPath();
    }
}
