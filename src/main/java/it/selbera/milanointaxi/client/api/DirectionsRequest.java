package it.selbera.milanointaxi.client.api;

import com.google.android.gms.maps.model.LatLng;

/**
 * Origin and Destination must be non-null before the value getters are called, or they throw.
 */
public class DirectionsRequest {
    /**
     * The base API URL where to make HTTP GET requests.
     */
    public static final String API_URL = System.getProperty("milanointaxi.directions.url", "http://maps.googleapis.com/maps/api/directions/json");

    /**
     * The origin.
     */
    public LatLng Origin;

    /**
     * The destination.
     */
    public LatLng Destination;

    /**
     * Initializes a new instance of the <code>DirectionsRequest</code> class.
     *
     * @param origin      The origin.
     * @param destination The destination.
     */
    public DirectionsRequest(LatLng origin, LatLng destination) {
        Origin = origin;
        Destination = destination;
    }

    /**
     * Get location parameter value.
     *
     * @param location Location.
     * @return Parameter value.
     */
    public static String getLatLngValue(LatLng location)
    {
        // Produces "lat,lng" through Double.toString, e.g. (45.4642, 9.19) gives "45.4642,9.19".
        // Magnitudes below 0.001 use exponent form, e.g. "1.0E-4".
        return Double.toString(location.latitude) + "," + Double.toString(location.longitude);
    }

    /**
     * Get origin parameter value.
     *
     * @return Parameter value.
     */
    public String getOriginValue() {
        // Formats Origin with getLatLngValue.
        return getLatLngValue(Origin);
    }

    /**
     * Get destination parameter value.
     *
     * @return Parameter value.
     */
    public String getDestinationValue() {
        return getLatLngValue(Destination);
    }
}
