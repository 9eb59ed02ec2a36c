/*
 * Reply with a street number id, which is boxed and may be null, plus address and street number
 * text.
 */
package it.selbera.milanointaxi.client.api;

public class LocationResponse extends Response {
    public Integer StreetNumberId;
    public String Address;
    public String StreetNumber;
}
