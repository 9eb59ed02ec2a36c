/*
 * Reply to a new ride request: ride id, vote prompt and reasons, and coordinates, each of which
 * may be null.
 */
package it.selbera.milanointaxi.client.api;

public class RequestNewResponse extends Response {
    public Integer RideId;
    public String VotePrompt;
    public it.selbera.milanointaxi.client.api.VoteReason[] VoteReason;
    public Double Latitude;
    public Double Longitude;
}
