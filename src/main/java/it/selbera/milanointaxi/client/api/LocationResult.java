/*
 * Pairs a LocationRequest with the LocationResponse received or the exception raised while
 * obtaining it.
 */
package it.selbera.milanointaxi.client.api;

public class LocationResult extends TaskResult<LocationRequest, LocationResponse> {
    public LocationResult(LocationRequest request, LocationResponse response) {
        super(request, response);
    }

    public LocationResult(LocationRequest request, Exception exception) {
        super(request, exception);
    }
}
