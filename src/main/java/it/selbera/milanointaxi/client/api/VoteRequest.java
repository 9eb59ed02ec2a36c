/*
 * Sends a client's vote on a ride with an optional reason id; VoteReasonId is a boxed Integer, so
 * callers can pass null. Channel type and language are taken at construction.
 */
package it.selbera.milanointaxi.client.api;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;

import java.util.Locale;

public class VoteRequest {
    public final int ClientId;
    public final int RideId;
    public final int Vote;
    public final Integer VoteReasonId;
    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public VoteRequest(int clientId, int rideId, int vote, Integer voteReasonId) {
        this.ClientId = clientId;
        this.RideId = rideId;
        this.Vote = vote;
        this.VoteReasonId = voteReasonId;
    }
}
