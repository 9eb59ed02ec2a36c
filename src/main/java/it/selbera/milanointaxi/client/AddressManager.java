/*
 * Holds the address list in memory, versioned by a row version number. The list is stored as JSON
 * text in a private file, and the version is kept in SharedPreferences. Both put(rowversion,
 * items, data) and get(rowversion) act only when the given version is newer than the one held.
 * Both then rebuild two lookup maps, one by address name and one by street-number id. Lookups
 * return null when no list is loaded or an input is null.
 */
package it.selbera.milanointaxi.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import it.selbera.milanointaxi.client.api.Address;
import it.selbera.milanointaxi.client.api.AddressesResponse;
import it.selbera.milanointaxi.client.api.StreetNumber;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class AddressManager {
	private static final String SETTINGS_NAME = "MilanoInTaxi.Addresses";
	private static final String ROWVERSION = "rowversion";
	private static final String DATA_FILE = "addresses.data.txt";

	/**
	 * A value of -1 means nothing is loaded, so any version from 0 up counts as newer.
	 */
	private long mRowVersion = -1;
	private Address[] mAddress = null;

	private HashMap<String, Address> mAddressNameMap;
	private HashMap<Integer, AddressStreetNumberPair> mStreetNumberIdMap;

	/**
	 * With no list loaded both maps become null, which makes every map lookup return null. When
	 * two addresses share a name, or two street numbers share an id, the later one wins. POI
	 * street numbers are left out of the id map.
	 */
	private void buildMap() {
		Log.i("AddressManager.buildMap", "Building maps...");

		if (mAddress == null) {
			mAddressNameMap = null;
			mStreetNumberIdMap = null;
		}
		else {
			mAddressNameMap = new HashMap<String, Address>(mAddress.length);
			mStreetNumberIdMap = new HashMap<Integer, AddressStreetNumberPair>();

			for (Address item : mAddress) {
				mAddressNameMap.put(item.Name, item);
				if (item.StreetNumber == null) {
					continue;
				}
				for (StreetNumber sn : item.StreetNumber) {
					if (sn.isPOI()) {
						continue;
					}
					mStreetNumberIdMap.put(sn.Id, new AddressStreetNumberPair(item, sn));
				}
			}
		}

		Log.i("AddressManager.buildMap", "Done");
	}

	public AddressManager() {
		buildMap();
	}

	private static Context getContext() {
		return ApplicationMilanoInTaxi.getContext();
	}

	private static SharedPreferences getSharedPreferences() {
		return getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * MODE_PRIVATE replaces any earlier file content. A null value leaves an empty file.
	 */
	private static void putData(String value) throws IOException {
		try (FileOutputStream file = getContext().openFileOutput(DATA_FILE, Context.MODE_PRIVATE)) {
			if (value != null) {
				file.write(value.getBytes("UTF-8"));
			}
		}
	}

	/**
	 * The version is committed only after the file write completes; if putData throws, the commit
	 * is skipped. Errors are logged and not rethrown, so the in-memory state set by the caller
	 * stays as it is.
	 */
	private static void put(long rowversion, String data) {
		try {
			Log.i("AddressManager.put", "Saving addresses...");

			SharedPreferences.Editor editor = getSharedPreferences().edit();

			editor.putLong(ROWVERSION, rowversion);

			putData(data);

			editor.commit();

			Log.i("AddressManager.put", "Done");
		}
		catch (Exception ex) {
			Log.e("AddressManager.put", "Failed", ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the whole file in 8192-char chunks. A missing file throws an IOException, which get()
	 * catches.
	 */
	private static String getData() throws IOException {
		try (FileInputStream file = getContext().openFileInput(DATA_FILE);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(file, "UTF-8"))) {
			StringBuilder builder = new StringBuilder();
			char[] buffer = new char[8192];
			while (true) {
				int read = reader.read(buffer, 0, buffer.length);
				if (read == -1) {
					break;
				}
				builder.append(buffer, 0, read);
			}
			return builder.toString();
		}
	}

	/**
	 * Any failure, including a missing file or bad JSON, resets the state to version -1 with no
	 * list, so a later get(rowversion) tries again. An empty file makes Gson return null, which
	 * also leaves no list.
	 */
	private void get() {
		try {
			Log.i("AddressManager.get", "Getting addresses...");

			SharedPreferences settings = getSharedPreferences();
			mRowVersion = settings.getLong(ROWVERSION, -1);

			String data = getData();
			AddressesResponse response;
			Log.i("AddressManager.get", "Deserializing data...");
			if (data == null) {
				response = null;
			}
			else {
				response = ApplicationMilanoInTaxi.getGson().fromJson(data, AddressesResponse.class);
			}
			mAddress = response == null ? null : response.Address;

			Log.i("AddressManager.get", "Done");
		}
		catch (Exception ex) {
			Log.e("AddressManager.get", "Failed", ex);
			ex.printStackTrace();

			mRowVersion = -1;
			mAddress = null;
		}
	}

	public void get(long rowversion) {
		// For example, with version 5 held, a request for 5 does nothing while a request for 6
		// reloads. The version loaded is whatever preferences hold, which may still be lower than
		// the one requested.
		if (mRowVersion >= rowversion) {
			return;
		}

		get();

		buildMap();
	}

	public void put(long rowversion, Address[] items, String data) {
		// Newer data is adopted in memory before it is written to storage and before the maps are
		// rebuilt.
		if (mRowVersion >= rowversion) {
			return;
		}

		mRowVersion = rowversion;
		mAddress = items;

		put(rowversion, data);

		buildMap();
	}

	/**
	 * Reads the stored version directly, so it can differ from getRowVersion until get has loaded
	 * it.
	 */
	public long getDataRowVersion() {
		return getSharedPreferences().getLong(ROWVERSION, -1);
	}

	public long getRowVersion() {
		return mRowVersion;
	}

	public Address[] getAddresses() {
		return mAddress;
	}

	public Address getAddress(String name) {
		if (mAddressNameMap == null) {
			return null;
		}

		if (name == null) {
			return null;
		}

		return mAddressNameMap.get(name);
	}

	/**
	 * A linear scan by name over all street numbers, including POI entries that the id map leaves
	 * out.
	 */
	public StreetNumber getStreetNumber(Address address, String name) {
		if (address == null) {
			return null;
		}

		if (address.StreetNumber == null) {
			return null;
		}

		if (name == null) {
			return null;
		}

		for (StreetNumber sn : address.StreetNumber) {
			if (name.equals(sn.Name)) {
				return sn;
			}
		}

		return null;
	}

	public static class AddressStreetNumberPair {
		public final Address Address;
		public final StreetNumber StreetNumber;

		public AddressStreetNumberPair(Address address, StreetNumber streetNumber) {
			Address = address;
			StreetNumber = streetNumber;
		}
	}

	public AddressStreetNumberPair getAddressStreetNumberPair(int streetNumberId) {
		if (mStreetNumberIdMap == null) {
			return null;
		}

		return mStreetNumberIdMap.get(streetNumberId);
	}

	/**
	 * Only non-POI street numbers can be found, since only they are in the id map.
	 */
	public Address getAddress(StreetNumber streetNumber) {
		if (streetNumber == null) {
			return null;
		}

		if (mStreetNumberIdMap == null) {
			return null;
		}

		AddressStreetNumberPair result = mStreetNumberIdMap.get(streetNumber.Id);
		if (result == null) {
			return null;
		}

		return result.Address;
	}
}
