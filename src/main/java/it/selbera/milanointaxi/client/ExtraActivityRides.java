/*
 * Carries a set of rides, the client id, three timeouts, a vote prompt and vote reasons between
 * Android components as a Parcelable. writeToParcel and the private Parcel constructor must handle
 * the fields in exactly the same order, or every later field is read from the wrong position. Each
 * array goes first as a length, where -1 stands for null, and its elements follow only when that
 * length is positive. CREATOR rebuilds instances through the private constructor.
 */
package it.selbera.milanointaxi.client;

import android.os.Parcel;
import android.os.Parcelable;

import it.selbera.milanointaxi.client.api.Ride;
import it.selbera.milanointaxi.client.api.VoteReason;

public class ExtraActivityRides implements Parcelable {
	
	public final Ride[] Ride;
	public final int ClientId;
	public final int ClientConfirmationTimeout;
	public final int RequestProgressTimeout;
	public final int TaxiAcceptanceTimeout;
	public final String VotePrompt;
	public final VoteReason[] VoteReason;
	
	public ExtraActivityRides(it.selbera.milanointaxi.client.api.Ride[] ride, int clientId, int clientConfirmationTimeout,
			int requestProgressTimeout, int taxiAcceptanceTimeout, String votePrompt, it.selbera.milanointaxi.client.api.VoteReason[] voteReason) {
		Ride = ride;
		ClientId = clientId;
		ClientConfirmationTimeout = clientConfirmationTimeout;
		RequestProgressTimeout = requestProgressTimeout;
		TaxiAcceptanceTimeout = taxiAcceptanceTimeout;
		VotePrompt = votePrompt;
		VoteReason = voteReason;
	}
	
	public static final Parcelable.Creator<ExtraActivityRides> CREATOR = new Parcelable.Creator<ExtraActivityRides>() {
        public ExtraActivityRides createFromParcel(Parcel parcel) {
            return new ExtraActivityRides(parcel);
        }

        public ExtraActivityRides[] newArray(int size) {
            return new ExtraActivityRides[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// A null array is written as -1 so the reader can restore null rather than an empty array.
		// An empty array writes 0 and no elements, and three rides write 3 followed by the typed
		// array.
		int length = Ride == null ? -1 : Ride.length;
        parcel.writeInt(length);
        if(length > 0)
        	parcel.writeTypedArray(Ride, 0);
        
        parcel.writeInt(ClientId);
        parcel.writeInt(ClientConfirmationTimeout);
        parcel.writeInt(RequestProgressTimeout);
        parcel.writeInt(TaxiAcceptanceTimeout);
        parcel.writeString(VotePrompt);
        
        length = VoteReason == null ? -1 : VoteReason.length;
        parcel.writeInt(length);
        if(length > 0)
        	parcel.writeTypedArray(VoteReason, 0);
	}
	
	private ExtraActivityRides(Parcel parcel) {
        int length = parcel.readInt();
        // A length of 0 yields a zero-sized array and skips readTypedArray, matching the writer,
        // which wrote no elements for it.
        Ride = length == -1 ? null : new it.selbera.milanointaxi.client.api.Ride[length];
        if(length > 0)
        	parcel.readTypedArray(Ride, it.selbera.milanointaxi.client.api.Ride.CREATOR);
        
        ClientId = parcel.readInt();
        ClientConfirmationTimeout = parcel.readInt();
        RequestProgressTimeout = parcel.readInt();
        TaxiAcceptanceTimeout = parcel.readInt();
        VotePrompt = parcel.readString();
        
        // The second length belongs to the vote reasons and is only correct if every int and the
        // string before it were read in writer order.
        length = parcel.readInt();
        VoteReason = length == -1 ? null : new it.selbera.milanointaxi.client.api.VoteReason[length];
        if(length > 0)
        	parcel.readTypedArray(VoteReason, it.selbera.milanointaxi.client.api.VoteReason.CREATOR);
    }
}
