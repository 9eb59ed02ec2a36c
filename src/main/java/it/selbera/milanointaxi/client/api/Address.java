/*
 * Carries a server address (id, display name and street numbers) between Android components as a
 * Parcelable. POI status comes only from the first street number, and that entry's Alt supplies
 * the POI street number id. Parcel writing and reading use the same field order: id, name, count,
 * then the typed array.
 */
package it.selbera.milanointaxi.client.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable address. StreetNumber may be null, empty or filled, and the parcel format keeps the
 * null and empty cases apart.
 */
public class Address implements Parcelable {
    public int Id;
    public String Name;
    public StreetNumber[] StreetNumber;

    public Address() {}

    @Override
    public String toString() {
        // Gives an empty string rather than null when Name is unset.
        return Name == null ? "" : Name;
    }

    public boolean isPOI() {
        // False for a null or empty array, so the [0] access is reached only when at least one
        // street number exists.
        return StreetNumber != null && StreetNumber.length > 0 && StreetNumber[0].isPOI();
    }

    public int getPOIStreetNumberId() {
        // Returns 0 for non-POI addresses; otherwise the first street number's Alt must be
        // non-null for the id to be read.
        return isPOI() ? StreetNumber[0].Alt.AltStreetNumberId : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.Id);
        parcel.writeString(Name);

        // A count of -1 marks a null array
        int streetNumbersCount = (StreetNumber == null) ? -1 : StreetNumber.length;
        parcel.writeInt(streetNumbersCount);
        // An empty array writes only its count of 0 and no typed array, so the reader must apply
        // the same positive-count test.
        if (streetNumbersCount > 0)
            parcel.writeTypedArray(StreetNumber, 0);
    }

    public static final Creator<Address> CREATOR = new Creator<Address>() {
        public Address createFromParcel(Parcel parcel) {
            return new Address(parcel);
        }

        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    private Address(Parcel parcel) {
        this.Id = parcel.readInt();
        Name = parcel.readString();

        int streetNumbersCount = parcel.readInt();
        // Example: -1 rebuilds null, 0 rebuilds an empty array, and 3 allocates three slots that
        // readTypedArray then fills.
        StreetNumber = (streetNumbersCount == -1) ? null : new StreetNumber[streetNumbersCount];
        if (streetNumbersCount > 0)
            parcel.readTypedArray(StreetNumber, it.selbera.milanointaxi.client.api.StreetNumber.CREATOR);
    }
}
