/*
 * Vote reply holding only the inherited Result code and description.
 */
package it.selbera.milanointaxi.client.api;

public class VoteResponse extends Response {
}
