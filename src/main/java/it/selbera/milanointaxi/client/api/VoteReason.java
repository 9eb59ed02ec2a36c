/*
 * A vote reason with a numeric id and text, Parcelable in Id then Text order. NULL is a shared
 * instance with Id 0 and null Text.
 */
package it.selbera.milanointaxi.client.api;

import android.os.Parcel;
import android.os.Parcelable;

public class VoteReason implements Parcelable {
    public int Id;
    public String Text;

    /**
     * Every caller shares this one instance, and its fields are public, so a change to them is
     * seen by all callers.
     */
    public static final VoteReason NULL = new VoteReason();

    public VoteReason() {
        this.Id = 0;
        this.Text = null;
    }

    public VoteReason(int id, String text) {
        this.Id = id;
        this.Text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.Id);
        parcel.writeString(this.Text);
    }

    /**
     * Returns Text directly, so NULL and any other reason without text yield null.
     */
    @Override
    public String toString() {
        return Text;
    }

    private VoteReason(Parcel parcel) {
        this.Id = parcel.readInt();
        this.Text = parcel.readString();
    }

    public static final Parcelable.Creator<VoteReason> CREATOR = new Parcelable.Creator<VoteReason>() {
        @Override
        public VoteReason createFromParcel(Parcel parcel) {
            return new VoteReason(parcel);
        }

        @Override
        public VoteReason[] newArray(int i) {
            return new VoteReason[i];
        }
    };
}
