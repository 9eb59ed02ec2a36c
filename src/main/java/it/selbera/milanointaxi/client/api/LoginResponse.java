/*
 * Login reply with version requirements, the addresses row version, timeouts and the client id;
 * every field is boxed, so any may be null.
 */
package it.selbera.milanointaxi.client.api;

public class LoginResponse extends Response {
    public Boolean LatestVersionMandatory;

    public Integer LatestVersionCode;

    public Long AddressesRowVersion;

    public Boolean LocationRemapping;

    public Integer ClientConfirmationTimeout;
    public Integer TaxiAcceptanceTimeout;
    public Integer RequestProgressTimeout;

    public Integer ClientId;

    public Integer ClientSessionTimeout;
}
