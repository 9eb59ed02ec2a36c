package it.selbera.milanointaxi.client.api;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Deserialization target for the directions JSON. The snake_case field names mirror the response
 * keys.
 */
public class DirectionsResponse {
    /**
     * Contains the response status.
     */
    public String status;

    /**
     * Contains the response routes.
     */
    public Route[] routes;

    /**
     * Gets a route, its legs and steps, and its encoded polyline in string format.
     */
    public static class Route {

        /**
         * Gets or sets the summary.
         */
        public String summary;

        /**
         * Gets or sets the legs.
         */
        public Leg[] legs;

        /**
         * Gets or sets the copyrights text.
         *
         * @return The copyrights text.
         */
        public String copyrights;

        /**
         * Gets or sets the overview polyline.
         *
         * @return The overview polyline.
         */
        public PolyLine overview_polyline;

        /**
         * Gets or sets an array of various warnings to be displayed to the user.
         *
         * @return An array of various warnings to be displayed to the user.
         */
        public String[] warnings;

        /**
         * Gets or sets the overall bounds of a route.
         *
         * @return The overall bounds of a route.
         */
        public Bounds bounds;

        /**
         * Gets or sets the optimized waypoint index, if requested.
         *
         * @return The optimized waypoint index, if requested.
         */
        public int[] optimized_waypoint_indexes;

        /**
         * Gets or sets the waypoint order, if requested.
         *
         * @return The waypoint order, if requested.
         */
        public int[] waypoint_order;

        /**
         * Gets default leg.
         *
         * @return The default leg, or null.
         */
        public Leg getDefaultLeg()
        {
            // Null when legs is null or empty. Only the first leg is ever used by the accessors
            // below.
            return (this.legs == null || this.legs.length == 0) ? null : this.legs[0];
        }

        /**
         * Get route path.
         *
         * @return Route path.
         */
        public ArrayList<LatLng> getPath()
        {
            // Decodes the route's overview polyline, not the per-step polylines. Null when
            // overview_polyline is absent.
            return (this.overview_polyline == null) ? null : this.overview_polyline.getPath();
        }
    }

    /**
     * Contains a leg of a directions route, and the individual steps from which the leg is composed.
     */
    public static class Leg {

        /**
         * Gets or sets the total distance covered by the segment, in units specified in the request.
         *
         * @return The total distance covered by the segment, in units specified in the request.
         */
        public ValueText distance;

        /**
         * Gets or sets the total duration (in seconds) of the leg.
         *
         * @return The total duration (in seconds) of the leg.
         */
        public ValueText duration;

        /**
         * Gets or sets the latitude/longitude coordinates of the origin of this leg.
         *
         * @return The latitude/longitude coordinates of the origin of this leg.
         */
        public Location start_location;

        /**
         * Gets or sets the latitude/longitude coordinates of the given destination looked up from geocoding service.
         *
         * @return The latitude/longitude coordinates of the given destination looked up from geocoding service.
         */
        public Location end_location;

        /**
         * Gets or sets the human-readable address (typically a street address) reflecting the start position of the leg.
         *
         * @return The human-readable address reflecting the start position of the leg.
         */
        public String start_address;

        /**
         * Gets or sets the human-readable address (typically a street address) reflecting the end position of the leg.
         *
         * @return The human-readable address reflecting the end position of the leg.
         */
        public String end_address;

        /**
         * Gets or sets an array of steps denoting information about each separate step of the leg of the journey.
         *
         * @return An array of steps denoting information about each separate step of the leg of the journey.
         */
        public Step[] steps;

        /**
         * Gets default leg duration.
         *
         * @return The default leg duration in seconds.
         */
        public int getDuration()
        {
            // Throws if duration was missing from the JSON, because missing objects stay null
            // after deserialization.
            return this.duration.value;
        }

        /**
         * Gets default leg distance.
         *
         * @return The default leg distance in meters.
         */
        public int getDistance()
        {
            // Same as getDuration: throws when distance is absent.
            return this.distance.value;
        }

        /**
         * Gets default leg duration.
         *
         * @return The default leg duration in text format. Example: "3 hours 1 min".
         */
        public String getDurationText()
        {
            // The text is whatever the server returned, with no local formatting.
            return this.duration.text;
        }

        /**
         * Gets default leg distance.
         *
         * @return The default leg distance in text format. Example: "124.5 km".
         */
        public String getDistanceText()
        {
            return this.distance.text;
        }
    }

    /**
     * Describes the complete step of a single leg of the method calculation.
     */
    public static class Step {

        /**
         * Gets or sets the distance covered by this step until the next step.
         *
         * @return The distance covered by this step until the next step.
         */
        public ValueText distance;

        /**
         * Gets or sets the duration of this step, in seconds.
         *
         * @return The duration of this step, in seconds.
         */
        public ValueText duration;

        /**
         * Gets or sets the location of this step's starting position.
         *
         * @return The location of this step's starting position.
         */
        public Location start_location;

        /**
         * Gets or sets the location of this step's ending location.
         *
         * @return The location of this step's ending location.
         */
        public Location end_location;

        /**
         * Gets or sets the encoded polyline for this step.
         *
         * @return The encoded polyline for this step.
         */
        public PolyLine polyline;

        /**
         * Gets or sets an instruction for the step.
         *
         * @return An instruction for the step.
         */
        public String html_instructions;

        /**
         * Gets or sets the travel mode.
         *
         * @return The travel mode.
         */
        public String travel_mode;
        /**
         * Gets or sets the maneuver.
         *
         * @return The maneuver.
         */
        public String maneuver;
    }

    /**
     * A representation of an encoded Polyline from the Directions API.
     */
    public static class PolyLine {

        /**
         * Gets or sets the encoded PolyLine data.
         *
         * @return The encoded PolyLine data.
         */
        public String points;

        /**
         * Decode the points of an encoded path.
         *
         * @return The decoded path.
         */
        public ArrayList<LatLng> getPath() {
            // Returns null when points is null.
            ArrayList<LatLng> path = null;
            if (this.points != null) {
                path = new ArrayList<LatLng>();
                int len = this.points.length();
                int i = 0;
                int lat = 0;
                int lng = 0;
                // Each point is two encoded values, latitude then longitude. Each is a delta from
                // the previous point, so lat and lng accumulate. The first point is relative to 0.
                while (i < len) {
                    int shift = 0;
                    int result = 0;
                    while (true) {
                        // Subtracting 63 leaves 5 data bits plus a continuation bit, 0x20.
                        // Example: 'A' gives 2, and its 0x20 bit is clear, so the value ends. A
                        // string ending mid-value throws StringIndexOutOfBoundsException.
                        int b = this.points.charAt(i++) - 63;
                        // Chunks arrive least significant first, so each one is shifted 5 bits
                        // further left.
                        result |= (b & 0x1f) << shift;
                        shift += 5;
                        if (b < 0x20) break;
                    }
                    // The low bit carries the sign. For example, result 2 gives +1 and result 1
                    // gives ~0 = -1. So "A@" yields the deltas +1 and -1.
                    int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                    lat += dlat;
                    shift = 0;
                    result = 0;
                    while (true) {
                        int b = this.points.charAt(i++) - 63;
                        result |= (b & 0x1f) << shift;
                        shift += 5;
                        if (b < 0x20) break;
                    }
                    // Decoded the same way as the latitude delta above.
                    int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                    lng += dlng;
                    // Values are integers in units of 1e-5 degrees. For example, an accumulated
                    // lat of 4546420 becomes 45.4642.
                    path.add(new LatLng((double)lat * 1e-5, (double)lng * 1e-5));
                }
            }

            return path;
        }
    }

    /**
     * A representation of the geographical bounds of a region from the Directions API.
     */
    public static class Bounds {

        /**
         * Gets or sets the north-east boundary of the bounds.
         *
         * @return The north-east boundary of the bounds.
         */
        public Location northeast;

        /**
         * Gets or sets the south-west boundary of the bounds.
         *
         * @return The south-west boundary of the bounds.
         */
        public Location southwest;
    }

    /**
     * A representation of geographical location from the Directions API.
     */
    public static class Location {

        /**
         * Gets or sets the latitude.
         *
         * @return The latitude.
         */
        public double lat;

        /**
         * Gets or sets the longitude.
         *
         * @return The longitude.
         */
        public double lng;
    }

    /**
     * A representation of a text and value pair from the Directions API.
     */
    public static class ValueText {

        /**
         * Gets or sets the text.
         *
         * @return The text.
         */
        public String text;

        /**
         * Gets or sets the value.
         *
         * @return The value.
         */
        public int value;
    }

    /**
     * Gets the first route from the routes in the response.
     *
     * @return The first route from the response, or null.
     */
    public Route getDefaultRoute() {
        // Null when routes is null or empty. Every default accessor starts from this first route.
        return (this.routes == null || this.routes.length == 0) ? null : this.routes[0];
    }

    /**
     * Gets default leg.
     *
     * @return The default leg, or null.
     */
    public Leg getDefaultLeg() {
        // Null when there is no route or when the first route has no legs.
        return (this.getDefaultRoute() == null) ? null : this.getDefaultRoute().getDefaultLeg();
    }

    /**
     * Gets default leg duration.
     *
     * @return The default leg duration, or null.
     */
    public Integer getDuration() {
        // Boxed so that a missing route or leg gives null. A leg without a duration object still
        // throws.
        return (this.getDefaultLeg() == null) ? null : this.getDefaultLeg().getDuration();
    }

    /**
     * Gets default leg distance.
     *
     * @return The default leg distance, or null.
     */
    public Integer getDistance() {
        // Same rule as getDuration: null only for a missing route or leg.
        return (this.getDefaultLeg() == null) ? null : this.getDefaultLeg().getDistance();
    }

    /**
     * Gets default leg duration.
     *
     * @return The default leg duration in text format, or null.
     */
    public String getDurationText()
    {
        // Null for a missing route or leg.
        return (this.getDefaultLeg() == null) ? null : this.getDefaultLeg().getDurationText();
    }

    /**
     * Gets default leg distance.
     *
     * @return The default leg distance in text format, or null.
     */
    public String getDistanceText()
    {
        return (this.getDefaultLeg() == null) ? null : this.getDefaultLeg().getDistanceText();
    }

    /**
     * Gets route path.
     *
     * @return Route path.
     */
    public ArrayList<LatLng> getPath() {
        // Requires at least one route, because getDefaultRoute() returning null makes this throw.
        // Returns null when the route has no overview polyline.
        return this.getDefaultRoute().getPath();
    }
}
