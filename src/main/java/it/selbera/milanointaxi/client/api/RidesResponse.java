/*
 * Rides reply: the ride array plus a vote prompt and vote reasons.
 */
package it.selbera.milanointaxi.client.api;

public class RidesResponse extends Response {
    public Ride[] Ride;
    public String VotePrompt;
    public VoteReason[] VoteReason;
}
