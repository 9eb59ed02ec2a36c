/*
 * Request for a new ride for a client at a street number id, with an array of service ids held by
 * reference, not copied, plus channel type and language taken at construction.
 */
package it.selbera.milanointaxi.client.api;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;

import java.util.Locale;

public class RequestNewRequest {
    public final int ClientId;
    public final int StreetNumberId;
    public final int[] ServiceId;
    public final String ChannelReference;
    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public RequestNewRequest(int clientId, int streetNumberId, int[] serviceId) {
        this.ClientId = clientId;
        this.StreetNumberId = streetNumberId;
        this.ServiceId = serviceId;

        // ChannelReference is null in every instance built here; as a final field it must still be
        // assigned before the constructor returns.
        this.ChannelReference = null;
    }
}
