/*
 * Parcelable holder for a single VoteReason, or null, used to save and restore vote screen state.
 */
package it.selbera.milanointaxi.client;

import android.os.Parcel;
import android.os.Parcelable;

import it.selbera.milanointaxi.client.api.VoteReason;

public class InstanceStateActivityVote implements Parcelable {
	
	public final VoteReason VoteReason;
	
	public InstanceStateActivityVote(VoteReason voteReason) {
		VoteReason = voteReason;
	}
	
	public static final Parcelable.Creator<InstanceStateActivityVote> CREATOR = new Parcelable.Creator<InstanceStateActivityVote>() {
		@Override
        public InstanceStateActivityVote createFromParcel(Parcel parcel) {
            return new InstanceStateActivityVote(parcel);
        }
		
		@Override
        public InstanceStateActivityVote[] newArray(int size) {
            return new InstanceStateActivityVote[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// writeValue records the value's type along with it, so both null and a VoteReason
		// round-trip. readValue needs VoteReason's class loader to find that type again.
		parcel.writeValue(VoteReason);
	}
	
	private InstanceStateActivityVote(Parcel parcel) {
		VoteReason = (VoteReason) parcel.readValue(VoteReason.class.getClassLoader());
    }
}
