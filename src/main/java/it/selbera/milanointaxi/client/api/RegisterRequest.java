/*
 * Registration request body with first name, last name and email. ChannelType and LanguageId are
 * set by field initializers at construction, so a later locale change does not alter an existing
 * request.
 */
package it.selbera.milanointaxi.client.api;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;

import java.util.Locale;

public class RegisterRequest {
    public final String FirstName;
    public final String LastName;
    public final String Email;
    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public RegisterRequest(String firstName, String lastName, String email) {
        this.FirstName = firstName;
        this.LastName = lastName;
        this.Email = email;
    }
}
