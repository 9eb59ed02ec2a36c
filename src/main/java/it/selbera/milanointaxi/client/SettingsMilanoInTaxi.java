/*
 * Keeps the app's saved user settings in one shared instance backed by a private SharedPreferences
 * file. The constructor reads every key once into fields and creates a random UUID on first run.
 * After that, the getters return those cached fields without reading storage again. The setters
 * change fields and call set(), which rewrites every stored key except the UUID in one synchronous
 * commit. Both getInstance() and set() get their Context from
 * ApplicationMilanoInTaxi.getContext().
 */
package it.selbera.milanointaxi.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SettingsMilanoInTaxi {

    private static final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY);

    /**
     * Created lazily by getInstance() and then kept for the rest of the process.
     */
    private static SettingsMilanoInTaxi instance = null;

    private static final String SETTINGS_NAME              = "MilanoInTaxiSettings";

    private static final String UUID                       = "uuid";
    private static final String EMAIL                      = "email";
    private static final String PASSWORD                   = "password";
    private static final String USENETWORKPROVIDERLOCATION = "usenetworkproviderlocation";
    private static final String RINGTONE                   = "ringtone";
    private static final String NOTIFICATION               = "notification";

    private String mUUID;
    private String mEmail;
    private String mPassword;
    private boolean mUseNetworkProviderLocation;
    private String mRingtone;
    private String mNotification;

    private SettingsMilanoInTaxi(Context context) {

        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

        // The UUID is written only when the key is absent, so it stays the same across launches;
        // commit() is synchronous, so the getString below already sees the new value.
        if (!settings.contains(UUID)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(UUID, java.util.UUID.randomUUID().toString());
            editor.commit();
        }

        // Missing keys come back as null, or false for the location flag, and hasLogin() and the
        // sound getters treat that as "not set".
        mUUID = settings.getString(UUID, null);
        mEmail = settings.getString(EMAIL, null);
        mPassword = settings.getString(PASSWORD, null);
        mUseNetworkProviderLocation = settings.getBoolean(USENETWORKPROVIDERLOCATION, false);
        mRingtone = settings.getString(RINGTONE, null);
        mNotification = settings.getString(NOTIFICATION, null);
    }

    private void set() {
        set(ApplicationMilanoInTaxi.getContext());
    }

    /**
     * Writes every field except mUUID, which only the constructor stores; putting a null string
     * removes that key, so a null email or password clears it on disk.
     */
    private void set(Context context) {

        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(EMAIL, mEmail);
        editor.putString(PASSWORD, mPassword);
        editor.putBoolean(USENETWORKPROVIDERLOCATION, mUseNetworkProviderLocation);
        editor.putString(RINGTONE, mRingtone);
        editor.putString(NOTIFICATION, mNotification);

        editor.commit();
    }

    /**
     * Synchronized so that two threads arriving first cannot each build their own instance.
     */
    public static synchronized SettingsMilanoInTaxi getInstance() {
        if (instance == null)
            instance = new SettingsMilanoInTaxi(ApplicationMilanoInTaxi.getContext());
        return instance;
    }

    public String getUUID() {
        return mUUID;
    }

    /**
     * Email and password are saved together, and hasLogin() is true only while neither of them is
     * null.
     */
    public synchronized void setLoginData(String email, String password) {

        mEmail = email;
        mPassword = password;

        set();
    }

    public boolean hasLogin() {
        return mEmail != null && mPassword != null;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword() {
        return mPassword;
    }

    public synchronized void setUseNetworkProviderLocation(boolean useNetworkProviderLocation) {

        // Storage is rewritten only when the flag actually changes value.
        if (mUseNetworkProviderLocation != useNetworkProviderLocation) {
            mUseNetworkProviderLocation = useNetworkProviderLocation;
            set();
        }
    }

    public boolean getUseNetworkProviderLocation() {
        return mUseNetworkProviderLocation;
    }

    /**
     * A null or empty stored string falls back to the system default ringtone URI; any other
     * string is parsed as it is.
     */
    public Uri getRingtone() {
        if (mRingtone == null  || mRingtone.length() == 0)
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        else
            return Uri.parse(mRingtone);
    }

    /**
     * Uses the same fallback rule as getRingtone(), but with the default notification sound.
     */
    public Uri getNotification() {
        if (mNotification == null || mNotification.length() == 0)
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        else
            return Uri.parse(mNotification);
    }
}
