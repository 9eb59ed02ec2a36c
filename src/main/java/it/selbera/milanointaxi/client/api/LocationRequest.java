/*
 * Request body sending a client id with a latitude and longitude, plus the channel type and the
 * device's default language code, both read when the request is built.
 */
package it.selbera.milanointaxi.client.api;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;

import java.util.Locale;

public class LocationRequest {
    public final int ClientId;
    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public final double Latitude;
    public final double Longitude;

    public LocationRequest(int clientId, double latitude, double longitude) {
        ClientId = clientId;
        Latitude = latitude;
        Longitude = longitude;
    }
}
