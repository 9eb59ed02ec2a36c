/*
 * Parcelable holder for an alternative address and street number, each as an id plus text. The
 * parcel constructor reads the two ints and then the two strings in exactly the order
 * writeToParcel writes them, so any field added to one side must be added to the other at the same
 * position.
 */
package it.selbera.milanointaxi.client.api;

import android.os.Parcel;
import android.os.Parcelable;

public class Alt implements Parcelable {
    public int AltAddressId;
    public int AltStreetNumberId;
    public String AltAddress;
    public String AltStreetNumber;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(AltAddressId);
        parcel.writeInt(AltStreetNumberId);
        parcel.writeString(AltAddress);
        parcel.writeString(AltStreetNumber);
    }

    public static final Creator<Alt> CREATOR = new Creator<Alt>() {
        public Alt createFromParcel(Parcel parcel) {
            return new Alt(parcel);
        }

        public Alt[] newArray(int size) {
            return new Alt[size];
        }
    };

    private Alt(Parcel parcel) {
        AltAddressId = parcel.readInt();
        AltStreetNumberId = parcel.readInt();
        AltAddress = parcel.readString();
        AltStreetNumber = parcel.readString();
    }
}
