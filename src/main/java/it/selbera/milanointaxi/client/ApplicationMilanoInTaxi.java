/*
 * Application subclass that sets up shared process state once in onCreate and hands it out through
 * static getters: the application context, package info, an address manager, one OkHttp client and
 * a table of reference points used to shift nearby locations. The getters for that state return
 * null until onCreate has run. Stateless static helpers format and parse dates and times, build
 * Gson instances and show or clear errors on form fields. An inner handler catches uncaught
 * exceptions. It writes the stack trace and a logcat dump to private files, passes a CrashRequest
 * with a zipped, Base64 logcat to TaskCrash, then hands the exception to the handler that was
 * installed before it.
 */
package it.selbera.milanointaxi.client;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Base64OutputStream;
import android.widget.TextView;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.selbera.milanointaxi.client.api.CrashRequest;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;

public class ApplicationMilanoInTaxi extends Application implements OnMapsSdkInitializedCallback {

    public static final int API_CONNECT_TIMEOUT = 60 * 1000; // tempo per la connessione di default 60 sec
    public static final String API_PASSWORD = null; // password di default
    public static final int API_READ_TIMEOUT = 60 * 1000; // tempo di lettura di default 60 sec
    public static final int API_RETRY_INTERVAL = 1; // intervallo per la riconnessione
    public static final int API_SSLEXCEPTION_RETRIES = 1; // numero di tentativi per la riconnessione in caso di SSL exception
    /**
     * If the system property milanointaxi.api.url is set when this class is loaded, it replaces
     * the fallback URL; after that the value is fixed.
     */
    public static final String API_URL = System.getProperty("milanointaxi.api.url", "https://api.taxiapp.example/api/client/"); // URL di default
    public static final String API_USERNAME = null; // username di default
    public static final boolean DEBUG_APPLICATION = BuildConfig.DEBUG; // se enable=true Debug abilitato
    public static final boolean LOGGING_APPLICATION = true; // se true il log è abilitato
    public static final int MAP_PADDING_DIP = 20; // padding della mappa in dip
    public static final float MAP_ZOOM_DEFAULT = 15f; // livello di zoom mappa di default
    public static final float MAP_ZOOM_MAX = 16f; // livello di zoom mappa massimo
    public static final boolean USE_NETWORK_PROVIDER_APPLICATION = false; // se true viene usato anche il network provider

    /**
     * Static formatters shared by the format helpers below, with the day before the month and the
     * Italian locale.
     */
    private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
    private static final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY);
    private static final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm", Locale.ITALY);

    private static AddressManager mAddressManager;
    /**
     * False from onCreate until setAdjustingLocationEnabled(true); while false, adjustLocation
     * hands back its argument unchanged.
     */
    private static boolean mAdjustingLocationEnabled;
    private static Location mAdjustingLocationDefault;
    /**
     * Reference points checked by adjustLocation; onCreate fills it with seven entries.
     */
    private static ArrayList<Location> mAdjustingLocation = null;
    private static Context mContext;
    private static OkHttpClient mHttpClient;
    private static PackageInfo mPackageInfo;

    @Override
    public void onCreate() {

        super.onCreate();

        // Installed before anything else so that failures later in onCreate are also caught; the
        // handler's constructor runs before this call, so it records the default handler that was
        // in place before this one.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerMilanoInTaxi());

        // Must be assigned before the package lookup below, which reads it through getContext().
        mContext = getApplicationContext();

        try {
            mPackageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
            // When the lookup fails, getPackageInfo returns null from then on.
            mPackageInfo = null;
        }

        mAddressManager = new AddressManager();

        // Asks the Maps SDK for its latest renderer and reports back to onMapsSdkInitialized.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

        mAdjustingLocationEnabled = false;
        // Target that matched locations are moved to; each Location here is built with an empty
        // provider name.
        mAdjustingLocationDefault = new Location("");
        mAdjustingLocationDefault.setLatitude(45.464702);
        mAdjustingLocationDefault.setLongitude(9.188525);
        mAdjustingLocation = new ArrayList<>();
        Location l;
        l = new Location("");
        l.setLatitude(41.82092);
        l.setLongitude(12.452405);
        mAdjustingLocation.add(l);
        l = new Location("");
        l.setLatitude(41.83737);
        l.setLongitude(12.543302);
        mAdjustingLocation.add(l);
        l = new Location("");
        l.setLatitude(42.952318);
        l.setLongitude(13.884655);
        mAdjustingLocation.add(l);
        l = new Location("");
        l.setLatitude(46.071776);
        l.setLongitude(11.118301);
        mAdjustingLocation.add(l);
        l = new Location("");
        l.setLatitude(42.064569);
        l.setLongitude(12.392749);
        mAdjustingLocation.add(l);
        l = new Location("");
        l.setLatitude(41.896378);
        l.setLongitude(12.436952);
        mAdjustingLocation.add(l);
        l = new Location("");
        l.setLatitude(41.86853865894585);
        l.setLongitude(12.421146064232746);
        mAdjustingLocation.add(l);

        // One client for the whole process, with 60000 ms connect and read timeouts taken from the
        // constants above.
        mHttpClient = new OkHttpClient.Builder().connectTimeout(API_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(API_READ_TIMEOUT, TimeUnit.MILLISECONDS).build();

    }

    public static void setAdjustingLocationEnabled(boolean adjustingLocationEnabled) {
        mAdjustingLocationEnabled = adjustingLocationEnabled;
    }

    // sposta le posizioni vicine (entro 2500 m) ai punti di riferimento sulla posizione di default
    public static Location adjustLocation(Location origin) {

        // When disabled, the very same object is returned, not a copy.
        if (!mAdjustingLocationEnabled) {
            return origin;
        } else {
            // When enabled, the caller always gets a new Location copied from origin, even if no
            // point matches.
            Location result = new Location(origin);
            for (Location l : mAdjustingLocation) {
                // Every point within 2500 m applies, and a later match overwrites an earlier one;
                // each shift is computed from origin, so shifts never add up. Example: origin
                // latitude 41.82100 against the point at 41.82092 gives 41.82100 - 41.82092 +
                // 45.464702 = 45.464782.
                if (l.distanceTo(origin) <= 2500) {
                    result.setLatitude(origin.getLatitude() - l.getLatitude() + mAdjustingLocationDefault.getLatitude());
                    result.setLongitude(origin.getLongitude() - l.getLongitude() + mAdjustingLocationDefault.getLongitude());
                }
            }
            return result;
        }

    }

    public static Context getContext() {
        return mContext;
    }

    public static String getSIMSerialNumber() {
        String SIMSerialNumber = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // A SecurityException, for example when the phone permission is missing, is swallowed
            // and leads to the fallback below.
            SIMSerialNumber = telephonyManager.getSimSerialNumber();
        } catch (SecurityException ignored) {
        }
        // Both null and empty serial numbers fall back to the device identifier.
        if (SIMSerialNumber == null || SIMSerialNumber.length() == 0)
            SIMSerialNumber = getDeviceIdentifier();
        return SIMSerialNumber;
    }

    public static String getDeviceIdentifier() {

        String result = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            result = telephonyManager.getDeviceId();
        } catch (SecurityException ignored) {
        }

        // Only null falls back to the UUID stored in the settings; an empty identifier is returned
        // as it is.
        if (result == null)
            result = SettingsMilanoInTaxi.getInstance().getUUID();

        return result;

    }

    public static String getDeviceInfo() {

        // The build fingerprint, followed by "/" and the kernel version when the os.version
        // property is present.
        String result = Build.FINGERPRINT;

        String osVersion = System.getProperty("os.version");
        if (osVersion != null) {
            result += "/" + osVersion;
        }

        return result;

    }

    public static PackageInfo getPackageInfo() {
        return mPackageInfo;
    }

    public static int getVersionCode() {
        return mPackageInfo.versionCode;
    }

    public static String getVersionName() {
        return mPackageInfo.versionName;
    }

    public static Gson getGson() {
        // Builds a new Gson on each call; dates use a pattern with no time zone, so they are
        // written and read in the device's zone.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    }

    public static AddressManager getAddressManager() {
        return mAddressManager;
    }

    public static SettingsMilanoInTaxi getSettings() {
        return SettingsMilanoInTaxi.getInstance();
    }

    @SuppressWarnings("SameParameterValue")
    public static void showFormFieldError(TextView tv, TextView vt_label,
                                          @SuppressWarnings("UnusedParameters") final String label, final String error) {
        // This overload always moves focus to the field.
        showFormFieldError(tv, vt_label, label, error, true);
    }

    @SuppressWarnings("SameParameterValue")
    public static void showFormFieldError(TextView tv, @SuppressWarnings("UnusedParameters") TextView vt_label,
                                          @SuppressWarnings("UnusedParameters") final String label, final String error,
                                          final Boolean inFullScreen) {
        // Only tv gets the error; the label views and label text are accepted but not used.
        tv.setError(error);
        if (inFullScreen)
            tv.requestFocus();
    }

    public static void resetFormFieldError(TextView tv, @SuppressWarnings("UnusedParameters") TextView vt_label) {
        // Passing null removes the error indicator that showFormFieldError set.
        tv.setError(null);
    }

    public static String formatDate(Date date) {
        String result = "";
        try {
            // Any exception thrown while formatting, for example from a null date, yields an empty
            // string.
            result = mDateFormat.format(date);
        } catch (Exception ignored) {
        }
        return result;
    }

    public static String formatDateTime(Date date) {
        String result = "";
        try {
            // Failures give an empty string, as in formatDate.
            result = mDateTimeFormat.format(date);
        } catch (Exception ignored) {
        }
        return result;
    }

    public static String formatTime(java.util.Date time) {
        String result = "";
        try {
            // Passes the milliseconds as a Long, which the formatter accepts as a Number; a null
            // time throws inside the try and yields an empty string.
            result = mTimeFormat.format(time.getTime());
        } catch (Exception ignored) {
        }
        return result;
    }

    public static String formatTime(Calendar time) {
        return formatTime(time.getTime());
    }

    /**
     * Expects two-digit "HH:mm": "08:30" gives hour 8 and minute 30, while "8:30" fails on "8:"
     * and returns null, as do null and short strings. The character between the fields is not
     * checked.
     */
    public static Calendar parseTime(String time) {
        Calendar result;
        try {
            int hour = Integer.parseInt(time.substring(0, 2));
            int minute = Integer.parseInt(time.substring(3, 5));
            result = Calendar.getInstance(Locale.ITALY);
            // Year, month and day are set to zero, so only the hour and minute of the result are
            // meaningful.
            result.set(0, 0, 0, hour, minute, 0);
            result.clear(Calendar.MILLISECOND);
        } catch (Exception ignored) {
            result = null;
        }
        return result;
    }

    public static Date getToday() {
        Calendar today = Calendar.getInstance(Locale.ITALY);
        // All three hour-related fields are cleared so that neither the 24-hour nor the 12-hour
        // field keeps the current hour when the time is recomputed; the result is midnight of the
        // current local date.
        today.clear(Calendar.HOUR);
        today.clear(Calendar.HOUR_OF_DAY);
        today.clear(Calendar.AM_PM);
        today.clear(Calendar.MINUTE);
        today.clear(Calendar.SECOND);
        today.clear(Calendar.MILLISECOND);
        return today.getTime();
    }

    public static OkHttpClient getHttpClient() {
        return mHttpClient;
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
    }

    public static String getChannelType() {
        // Fixed channel label that any caller receives.
        return "App";
    }

    /**
     * Crash handler that saves the stack trace and logcat to private storage, sends a crash
     * report, then passes the exception to the previous default handler.
     */
    private class UncaughtExceptionHandlerMilanoInTaxi implements Thread.UncaughtExceptionHandler {

        /**
         * Timestamp pattern down to milliseconds, used to name the zip entry of each report.
         */
        private SimpleDateFormat mFormat;
        private Thread.UncaughtExceptionHandler mDefaultHandler;

        public UncaughtExceptionHandlerMilanoInTaxi() {
            mFormat = new SimpleDateFormat("yyyyMMdd.HHmmss.S", Locale.getDefault());
            // Reads the default handler while it is still the earlier one, because this
            // constructor runs before setDefaultUncaughtExceptionHandler replaces it.
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                // The local copy is written first, so it exists even if building or handing over
                // the report fails.
                saveData(ex);
                // Lifts the thread policy so that the disk and process work done while reporting
                // on the crashing thread is not blocked by StrictMode.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                TaskCrash task = new TaskCrash();
                task.process(new CrashRequest(Calendar.getInstance().getTime(), getStackTrace(ex), getZippedLog()));
            } catch (Exception ignored) {
            }
            // Runs even when any step above threw, because those exceptions are swallowed, so the
            // earlier handler's behaviour is kept.
            mDefaultHandler.uncaughtException(thread, ex);
        }

        private String getStackTrace(Throwable ex) {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            printWriter.close();
            return writer.toString();
        }

        /**
         * Runs logcat again and returns its output as one zip entry, with the zip bytes encoded as
         * Base64 text.
         */
        private String getZippedLog() {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            try {

                Process processLogCat = getProcess();
                try (BufferedInputStream in = new BufferedInputStream(processLogCat.getInputStream())) {
                    // Flag 0 selects the default Base64 encoding, so the buffer holds only ASCII
                    // and the toString below reads it back unchanged.
                    ZipOutputStream out = new ZipOutputStream(new Base64OutputStream(stream, 0));

                    ZipEntry entry = new ZipEntry(mFormat.format(new Date()) + ".logcat.log");
                    out.putNextEntry(entry);

                    final int BUFFER = 8192;
                    byte data[] = new byte[BUFFER];
                    int count;
                    // The loop ends when logcat, run with -d, has dumped its buffer and closed its
                    // output.
                    while ((count = in.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();

                    // Closing the zip finishes the archive and flushes the final Base64 block into
                    // the buffer; without it, the returned text would be cut short.
                    out.close();
                }

            } catch (IOException ignored) {
            }

            // After an IOException, whatever had reached the buffer is returned, possibly an empty
            // string.
            return stream.toString();

        }

        private void saveData(Throwable ex) {
            try {
                // Errors here are swallowed so the report step still runs.
                // The app's private folder, out of other apps' reach.
                File folder = new File(getFilesDir(), "Logs");
                folder.mkdirs();
                // If writing the stack trace throws, saveLog is skipped, because the exception
                // jumps straight to the catch.
                saveStackTrace(new File(folder, "MilanoInTaxi.StackTrace.txt"), getStackTrace(ex));
                saveLog(new File(folder, "MilanoInTaxi.Log.log"));
            } catch (Exception ignored) {
            }
        }

        /**
         * Copies a fresh logcat dump to file in 8192-byte chunks; the stream replaces any earlier
         * content, so each crash overwrites the last log.
         */
        private void saveLog(File file) {

            try {

                Process processLogCat = getProcess();
                try (BufferedInputStream in = new BufferedInputStream(processLogCat.getInputStream());
                     FileOutputStream stream = new FileOutputStream(file)) {

                    final int BUFFER = 8192;
                    byte data[] = new byte[BUFFER];
                    int count;
                    while ((count = in.read(data, 0, BUFFER)) != -1) {
                        stream.write(data, 0, count);
                    }
                }

            } catch (IOException ignored) {
            }

        }

        private void saveStackTrace(File file, String content) throws IOException {
            // FileWriter also replaces the old file, and close flushes the buffered text to disk.
            BufferedWriter output = new BufferedWriter(new FileWriter(file));
            output.write(content);
            output.close();
        }

        private Process getProcess() throws IOException {
            return Runtime.getRuntime().exec("logcat -d -v long *:I");
        }

    }

}
