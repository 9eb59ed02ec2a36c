package it.selbera.milanointaxi.client.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A service a taxi can offer. The main screen shows one switch per service and sends the Ids of
 * the checked ones with a new request.
 */
public class Service implements Parcelable {
    public int Id;
    public String Name;

    public Service() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(Id);
        parcel.writeString(Name);
    }

    private Service(Parcel parcel) {
        Id = parcel.readInt();
        Name = parcel.readString();
    }

    public static final Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel parcel) {
            return new Service(parcel);
        }

        @Override
        public Service[] newArray(int i) {
            return new Service[i];
        }
    };
}
