/*
 * Request body asking for a client's addresses, tagged with the app channel type and the device's
 * default language code read at construction; only RowVersion stays mutable.
 */
package it.selbera.milanointaxi.client.api;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;

import java.util.Locale;

public class AddressesRequest {
    public final int ClientId;
    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public long RowVersion;

    public AddressesRequest(int clientId, long rowVersion) {
        ClientId = clientId;
        RowVersion = rowVersion;
    }
}
