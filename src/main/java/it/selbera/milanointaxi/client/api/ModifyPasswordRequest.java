/*
 * Request body for a password change, holding the client id with old and new passwords, plus the
 * channel type and the device's default language code read at construction.
 */
package it.selbera.milanointaxi.client.api;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;

import java.util.Locale;

public class ModifyPasswordRequest {
    public final int ClientId;
    public final String OldPassword;
    public final String NewPassword;
    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public ModifyPasswordRequest(int clientId, String oldPassword, String newPassword) {
        ClientId = clientId;
        OldPassword = oldPassword;
        NewPassword = newPassword;
    }
}
