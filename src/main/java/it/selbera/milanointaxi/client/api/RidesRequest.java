/*
 * Asks for a client's rides, sending the client id with the channel type and the default-locale
 * language code.
 */
package it.selbera.milanointaxi.client.api;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;

import java.util.Locale;

public class RidesRequest {
    public final int ClientId;
    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public RidesRequest(int clientId) {
        this.ClientId = clientId;
    }
}
