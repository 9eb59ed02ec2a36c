/*
 * A street number entry with an id, a display name and an optional Alt. A null Name makes isPOI
 * true and a null Alt makes isReachable true. It is Parcelable in Id, Name, Alt order.
 */
package it.selbera.milanointaxi.client.api;

import android.os.Parcel;
import android.os.Parcelable;

public class StreetNumber implements Parcelable {
    public int Id;
    public String Name;
    public Alt Alt;

    public StreetNumber() {

    }

    public boolean isPOI() {
        return this.Name == null;
    }

    public boolean isReachable() {
        return this.Alt == null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(Id);
        parcel.writeString(Name);
        // writeValue tags the value's type, so a null Alt survives the round trip; the Parcel
        // constructor reads it back with Alt's class loader.
        parcel.writeValue(Alt);
    }

    /**
     * Returns an empty string instead of null when Name is null.
     */
    @Override
    public String toString() {
        if (Name == null) {
            return "";
        }
        return Name;
    }

    public StreetNumber(Parcel parcel) {
        Id = parcel.readInt();
        Name = parcel.readString();
        Alt = (Alt) parcel.readValue(Alt.class.getClassLoader());
    }

    public static final Parcelable.Creator<StreetNumber> CREATOR = new Parcelable.Creator<StreetNumber>() {
        @Override
        public StreetNumber createFromParcel(Parcel parcel) {
            return new StreetNumber(parcel);
        }

        @Override
        public StreetNumber[] newArray(int i) {
            return new StreetNumber[i];
        }
    };
}
