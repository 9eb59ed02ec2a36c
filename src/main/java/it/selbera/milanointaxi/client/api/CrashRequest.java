/*
 * Request body for reporting a crash: its time, stack trace and log text, plus a CrashInfo
 * snapshot of platform, package and device details. Channel type and language code are read when
 * the request is created.
 */
package it.selbera.milanointaxi.client.api;

import android.content.pm.PackageInfo;
import android.os.Build;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;

import java.util.Date;
import java.util.Locale;

public class CrashRequest {
    public final Date DateTime;
    public final CrashInfo Info;
    public final String StackTrace;
    public final String Log;
    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public CrashRequest(Date dateTime, String stackTrace, String log) {
        DateTime = dateTime;

        StackTrace = stackTrace;
        Log = log;

        // Info is filled inside the constructor, so building a CrashRequest already queries the
        // application for package and device details.
        Info = new CrashInfo();
    }

    public static class CrashInfo {
        public final String PlatformName;
        public final String PlatformVersion;
        public final String PackageIdentifier;
        public final int VersionCode;
        public final String VersionName;
        public final String DeviceIdentifier;
        public final String DeviceInfo;

        public CrashInfo() {
            // The returned package info must be non-null, since its fields are read directly
            // below.
            PackageInfo packageInfo = ApplicationMilanoInTaxi.getPackageInfo();

            // Platform name is fixed and the version is the release string of the running system.
            PlatformName = "Android";
            PlatformVersion = Build.VERSION.RELEASE;
            PackageIdentifier = packageInfo.packageName;
            VersionCode = packageInfo.versionCode;
            VersionName = packageInfo.versionName;
            DeviceIdentifier = ApplicationMilanoInTaxi.getDeviceIdentifier();
            DeviceInfo = ApplicationMilanoInTaxi.getDeviceInfo();
        }
    }
}
