/*
 * Services reply holding an array of Service entries.
 */
package it.selbera.milanointaxi.client.api;

public class ServicesResponse extends Response {
    public Service[] Service;
}
