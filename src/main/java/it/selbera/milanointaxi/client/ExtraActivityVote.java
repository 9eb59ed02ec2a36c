/*
 * Parcelable bundle of a client id, a ride id, a vote prompt and vote reasons, written and read in
 * the same field order. The reason array uses the same length-prefixed encoding, with -1 for null.
 */
package it.selbera.milanointaxi.client;

import android.os.Parcel;
import android.os.Parcelable;

import it.selbera.milanointaxi.client.api.VoteReason;

public class ExtraActivityVote implements Parcelable {
	
	public final int ClientId;
	public final int RideId;
	public final String VotePrompt;
	public final VoteReason[] VoteReason;
	
	public ExtraActivityVote(int clientId, int rideId, String votePrompt, it.selbera.milanointaxi.client.api.VoteReason[] voteReason) {
		ClientId = clientId;
		RideId = rideId;
		VotePrompt = votePrompt;
		VoteReason = voteReason;
	}
	
	public static final Parcelable.Creator<ExtraActivityVote> CREATOR = new Parcelable.Creator<ExtraActivityVote>() {
		@Override
        public ExtraActivityVote createFromParcel(Parcel parcel) {
            return new ExtraActivityVote(parcel);
        }
		
		@Override
        public ExtraActivityVote[] newArray(int size) {
            return new ExtraActivityVote[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(ClientId);
		parcel.writeInt(RideId);
		parcel.writeString(VotePrompt);
		// -1 marks a null array and 0 an empty one. Elements are written only for a positive
		// length, so the reader knows exactly how many typed entries follow.
		int length = VoteReason == null ? -1 : VoteReason.length;
        parcel.writeInt(length);
        if(length > 0)
        	parcel.writeTypedArray(VoteReason, 0);
	}
	
	private ExtraActivityVote(Parcel parcel) {
		ClientId = parcel.readInt();
		RideId = parcel.readInt();
		VotePrompt = parcel.readString();
		// This mirrors the writer: -1 restores null, 0 gives an empty array, and a positive length
		// fills an array of that size.
		int length = parcel.readInt();
        VoteReason = length == -1 ? null : new it.selbera.milanointaxi.client.api.VoteReason[length];
        if(length > 0)
        	parcel.readTypedArray(VoteReason, it.selbera.milanointaxi.client.api.VoteReason.CREATOR);
    }
}
