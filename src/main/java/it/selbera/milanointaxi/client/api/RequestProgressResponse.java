/*
 * Progress reply: the current Progress snapshot and an array of RadioTaxi entries.
 */
package it.selbera.milanointaxi.client.api;

public class RequestProgressResponse extends Response {
    public Progress Progress;
    public it.selbera.milanointaxi.client.api.RadioTaxi[] RadioTaxi;
}
