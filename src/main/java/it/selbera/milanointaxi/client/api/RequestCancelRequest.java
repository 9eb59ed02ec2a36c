/*
 * Request to cancel a client's ride, naming the ride and the driver. DriverId is a boxed Integer,
 * but the constructor takes an int, so it is never null when built here.
 */
package it.selbera.milanointaxi.client.api;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;

import java.util.Locale;

public class RequestCancelRequest {
    public final int ClientId;
    public final int RideId;
    public final Integer DriverId;
    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public RequestCancelRequest(int clientId, int rideId, int driverId) {
        this.ClientId = clientId;
        this.RideId = rideId;
        this.DriverId = driverId;
    }
}
