/*
 * Request confirming a client's ride with a given driver; client, ride and driver ids are plain
 * ints, and channel type and language are taken at construction.
 */
package it.selbera.milanointaxi.client.api;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;

import java.util.Locale;

public class RequestConfirmRequest {
    public final int ClientId;
    public final int RideId;
    public final int DriverId;
    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public RequestConfirmRequest(int clientId, int rideId, int driverId) {
        this.ClientId = clientId;
        this.RideId = rideId;
        this.DriverId = driverId;
    }
}
