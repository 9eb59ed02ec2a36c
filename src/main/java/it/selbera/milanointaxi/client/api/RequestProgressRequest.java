/*
 * Asks for a ride's progress, sending the client and ride ids with a Progress snapshot the caller
 * supplies. The snapshot is held by reference, so later changes to that object show up in this
 * request.
 */
package it.selbera.milanointaxi.client.api;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;

import java.util.Locale;

public class RequestProgressRequest {
    public final int ClientId;
    public final int RideId;
    public final Progress Progress;
    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public RequestProgressRequest(int clientId, int rideId, it.selbera.milanointaxi.client.api.Progress progress) {
        this.ClientId = clientId;
        this.RideId = rideId;
        this.Progress = progress;
    }
}
