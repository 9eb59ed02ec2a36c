/*
 * Status of a server reply: a numeric code, where TaskResult treats 0 as success, and its
 * description.
 */
package it.selbera.milanointaxi.client.api;

public class Result {
    public int Code;
    public String Description;
}
