/*
 * Carries a radio taxi's name and number, offers a substring filter over both, and is Parcelable.
 * writeToParcel and the private Parcel constructor must keep the same field order, Name then
 * Number.
 */
package it.selbera.milanointaxi.client.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class RadioTaxi implements Parcelable {
    public String Name;
    public String Number;

    public RadioTaxi() {

    }

    /**
     * A null or empty filter matches everything. Only the fields are lowercased with the default
     * locale, so the caller must pass an already lowercased filter; e.g. filter "abc" matches Name
     * "ABC Radio", but "ABC" would not.
     */
    public boolean contains(String filter) {
        if (filter == null || filter.length() == 0) {
            return true;
        }

        if (this.Number != null) {
            if (this.Number.toLowerCase(Locale.getDefault()).contains(filter)) {
                return true;
            }
        }

        if (this.Name != null) {
            if (this.Name.toLowerCase(Locale.getDefault()).contains(filter)) {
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
        parcel.writeString(this.Name);
        parcel.writeString(this.Number);
    }

    private RadioTaxi(Parcel parcel) {
        this.Name = parcel.readString();
        this.Number = parcel.readString();
    }

    public static final Parcelable.Creator<RadioTaxi> CREATOR = new Parcelable.Creator<RadioTaxi>() {
        @Override
        public RadioTaxi createFromParcel(Parcel parcel) {
            return new RadioTaxi(parcel);
        }

        @Override
        public RadioTaxi[] newArray(int i) {
            return new RadioTaxi[i];
        }
    };
}
