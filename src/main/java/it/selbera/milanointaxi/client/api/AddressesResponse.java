/*
 * Server reply with the address list and its row version.
 */
package it.selbera.milanointaxi.client.api;

public class AddressesResponse extends Response {
    public long RowVersion;
    public Address[] Address;
}
