/*
 * Holds one ride from a client's list: id, state, request time, taxi, address and coordinates. It
 * builds a full address, asks RideState whether the state is active, filters by a lowercase
 * substring over address and taxi, and is Parcelable. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, so any new field must take the same position in
 * both.
 */
package it.selbera.milanointaxi.client.api;

import android.os.Parcel;
import android.os.Parcelable;

import it.selbera.milanointaxi.client.RideState;

import java.util.Date;
import java.util.Locale;

public class Ride implements Parcelable {
    public int Id;
    public int State;
    public String StateDescription;
    public Date RequestDateTime;
    public String Taxi;
    public int StreetNumberId;
    public String Address;
    public String StreetNumber;
    public double Latitude;
    public double Longitude;


    public Ride() {

    }

    /**
     * Appends StreetNumber after a space when it is present; e.g. Address "Via Roma" with
     * StreetNumber "10" gives "Via Roma 10", while a null StreetNumber returns Address alone.
     */
    public String getFullAddress() {
        if (StreetNumber == null) {
            return Address;
        }
        return Address + " " + StreetNumber;
    }

    public boolean isActive() {
        return RideState.isActive(State);
    }

    /**
     * Same matching rules as RadioTaxi.contains: a null or empty filter matches all, and the
     * filter must already be lowercase because only the full address and Taxi are lowercased.
     */
    public boolean contains(String filter) {
        if (filter == null || filter.length() == 0) {
            return true;
        }

        String fullAddress = getFullAddress();
        if (fullAddress != null) {
            if (fullAddress.toLowerCase(Locale.getDefault()).contains(filter)) {
                return true;
            }
        }

        if (this.Taxi != null) {
            if (this.Taxi.toLowerCase(Locale.getDefault()).contains(filter)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(Id);
        parcel.writeInt(State);
        parcel.writeString(StateDescription);
        // RequestDateTime must be non-null here; it is written as epoch milliseconds and rebuilt
        // with new Date when read back.
        parcel.writeLong(RequestDateTime.getTime());
        parcel.writeString(Taxi);
        parcel.writeInt(StreetNumberId);
        parcel.writeString(Address);
        parcel.writeString(StreetNumber);
        parcel.writeDouble(Latitude);
        parcel.writeDouble(Longitude);
    }

    private Ride(Parcel parcel) {
        Id = parcel.readInt();
        State = parcel.readInt();
        StateDescription = parcel.readString();
        RequestDateTime = new Date(parcel.readLong());
        Taxi = parcel.readString();
        StreetNumberId = parcel.readInt();
        Address = parcel.readString();
        StreetNumber = parcel.readString();
        Latitude = parcel.readDouble();
        Longitude = parcel.readDouble();
    }

    public static final Parcelable.Creator<Ride> CREATOR = new Parcelable.Creator<Ride>() {
        @Override
        public Ride createFromParcel(Parcel parcel) {
            return new Ride(parcel);
        }

        @Override
        public Ride[] newArray(int i) {
            return new Ride[i];
        }
    };
}
