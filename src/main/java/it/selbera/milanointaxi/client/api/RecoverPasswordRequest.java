/*
 * Request body for password recovery: the email, plus channel type and default-locale language
 * code fixed when the object is built.
 */
package it.selbera.milanointaxi.client.api;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;

import java.util.Locale;

public class RecoverPasswordRequest {
    public final String Email;
    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public RecoverPasswordRequest(String email) {
        this.Email = email;
    }
}
