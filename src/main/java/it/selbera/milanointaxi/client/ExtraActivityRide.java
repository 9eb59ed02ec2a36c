/*
 * Parcelable carrier for a ride's identifiers, position, three timeout values and vote options. It
 * is written to and rebuilt from a Parcel in one fixed field order, so the writer and the private
 * Parcel constructor have to change together.
 */
package it.selbera.milanointaxi.client;

import android.os.Parcel;
import android.os.Parcelable;

import it.selbera.milanointaxi.client.api.VoteReason;

public class ExtraActivityRide implements Parcelable {

    public final int ClientId;
    public final int RideId;
    public final double Latitude;
    public final double Longitude;
    public final int ClientConfirmationTimeout;
    public final int RequestProgressTimeout;
    public final int TaxiAcceptanceTimeout;
    public final String VotePrompt;
    /**
     * This field has the same name as its type, which is why the reader names the type's CREATOR
     * with the full package path.
     */
    public final VoteReason[] VoteReason;

    public ExtraActivityRide(int clientId, int rideId, double latitude, double longitude, int clientConfirmationTimeout, int requestProgressTimeout, int taxiAcceptanceTimeout, String votePrompt, VoteReason[] votes) {
        ClientId = clientId;
        RideId = rideId;
        Latitude = latitude;
        Longitude = longitude;
        ClientConfirmationTimeout = clientConfirmationTimeout;
        RequestProgressTimeout = requestProgressTimeout;
        TaxiAcceptanceTimeout = taxiAcceptanceTimeout;
        VotePrompt = votePrompt;
        VoteReason = votes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ClientId);
        dest.writeInt(RideId);
        dest.writeDouble(Latitude);
        dest.writeDouble(Longitude);
        dest.writeInt(ClientConfirmationTimeout);
        dest.writeInt(RequestProgressTimeout);
        dest.writeInt(TaxiAcceptanceTimeout);
        dest.writeString(VotePrompt);
        // The length is written before the array: -1 for null, 0 for an empty array, otherwise the
        // item count.
        int len = (VoteReason == null) ? -1 : VoteReason.length;
        dest.writeInt(len);
        // Items are written only when there is at least one; an empty array is carried by its
        // length of 0 alone.
        if (len > 0) {
            dest.writeTypedArray(VoteReason, 0);
        }
    }

    public static final Parcelable.Creator<ExtraActivityRide> CREATOR = new Parcelable.Creator<ExtraActivityRide>() {
        @Override
        public ExtraActivityRide createFromParcel(Parcel source) {
            return new ExtraActivityRide(source);
        }

        @Override
        public ExtraActivityRide[] newArray(int size) {
            return new ExtraActivityRide[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; any mismatch would shift
     * every value after it.
     */
    private ExtraActivityRide(Parcel source) {
        ClientId = source.readInt();
        RideId = source.readInt();
        Latitude = source.readDouble();
        Longitude = source.readDouble();
        ClientConfirmationTimeout = source.readInt();
        RequestProgressTimeout = source.readInt();
        TaxiAcceptanceTimeout = source.readInt();
        VotePrompt = source.readString();
        int len = source.readInt();
        // -1 restores null and 0 restores an empty array; a positive length creates an array that
        // readTypedArray then fills.
        VoteReason = (len == -1) ? null : new VoteReason[len];
        if (len > 0) {
            source.readTypedArray(VoteReason, it.selbera.milanointaxi.client.api.VoteReason.CREATOR);
        }
    }

}
