/*
 * Parcelable bundle of a login session: the credentials sent, the client id, the timeouts and
 * address row version from the login reply, and the available services. The writer and the private
 * Parcel constructor use the same field order, and the service array is prefixed by its length,
 * with -1 for null.
 */
package it.selbera.milanointaxi.client;

import android.os.Parcel;
import android.os.Parcelable;

import it.selbera.milanointaxi.client.api.LoginRequest;
import it.selbera.milanointaxi.client.api.LoginResponse;
import it.selbera.milanointaxi.client.api.Service;
import it.selbera.milanointaxi.client.api.ServicesResponse;

public class LoginData implements Parcelable {
	
	public String Email;
	public String Password;
	public int ClientId;
	public int ClientSessionTimeout;
	public long AddressesRowVersion;
	public int ClientConfirmationTimeout;
	public int RequestProgressTimeout;
	public int TaxiAcceptanceTimeout;
	public Service[] Service;
	
	/**
	 * All three arguments must be non-null because each is read without a check. The service array
	 * is stored as given.
	 */
	public LoginData(LoginRequest loginRequest, LoginResponse loginResponse, ServicesResponse servicesResponse) {
		Email = loginRequest.Email;
		Password = loginRequest.Password;
		ClientId = loginResponse.ClientId;
		ClientSessionTimeout = loginResponse.ClientSessionTimeout;
		AddressesRowVersion = loginResponse.AddressesRowVersion;
		ClientConfirmationTimeout = loginResponse.ClientConfirmationTimeout;
		RequestProgressTimeout = loginResponse.RequestProgressTimeout;
		TaxiAcceptanceTimeout = loginResponse.TaxiAcceptanceTimeout;
		Service = servicesResponse.Service;
	}
	
	public static final Parcelable.Creator<LoginData> CREATOR = new Parcelable.Creator<LoginData>() {
        public LoginData createFromParcel(Parcel parcel) {
            return new LoginData(parcel);
        }

        public LoginData[] newArray(int size) {
            return new LoginData[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(Email);
		parcel.writeString(Password);
		parcel.writeInt(ClientId);
		parcel.writeInt(ClientSessionTimeout);
		// The row version is a long, so it is written and read with the long methods to keep the
		// parcel positions aligned.
		parcel.writeLong(AddressesRowVersion);
		parcel.writeInt(ClientConfirmationTimeout);
		parcel.writeInt(RequestProgressTimeout);
		parcel.writeInt(TaxiAcceptanceTimeout);
		// -1 marks a null array, 0 an empty one, and elements follow only for a positive length.
		int length = Service == null ? -1 : Service.length;
        parcel.writeInt(length);
        if(length > 0)
        	parcel.writeTypedArray(Service, 0);
	}
	
	private LoginData(Parcel parcel) {
		Email = parcel.readString();
		Password = parcel.readString();
        ClientId = parcel.readInt();
        ClientSessionTimeout = parcel.readInt();
        AddressesRowVersion = parcel.readLong();
        ClientConfirmationTimeout = parcel.readInt();
        RequestProgressTimeout = parcel.readInt();
        TaxiAcceptanceTimeout = parcel.readInt();
        // A length of 0 yields an empty array with nothing read, mirroring the writer.
        int length = parcel.readInt();
        Service = length == -1 ? null : new it.selbera.milanointaxi.client.api.Service[length];
        if(length > 0)
        	parcel.readTypedArray(Service, it.selbera.milanointaxi.client.api.Service.CREATOR);
    }
}
