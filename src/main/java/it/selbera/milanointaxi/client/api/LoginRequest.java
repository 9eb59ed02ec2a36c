/*
 * Request body for logging in with email and password, plus a LoginInfo snapshot of platform
 * version, package name and version, and device identifier and info, gathered when the request is
 * created. Channel type and language code are read at construction as well. LoginInfo collects the
 * same fields as CrashRequest.CrashInfo.
 */
package it.selbera.milanointaxi.client.api;

import android.content.pm.PackageInfo;
import android.os.Build;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;

import java.util.Locale;

public class LoginRequest {
    public final String Email;
    public final String Password;
    public final LoginInfo Info;
    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public LoginRequest(String email, String password) {
        Email = email;
        Password = password;

        Info = new LoginInfo();
    }

    public static class LoginInfo {
        public final String PlatformName;
        public final String PlatformVersion;
        public final String PackageIdentifier;
        public final int VersionCode;
        public final String VersionName;
        public final String DeviceIdentifier;
        public final String DeviceInfo;

        public LoginInfo() {
            // Package info must be non-null here, as its name and version fields are read
            // directly.
            PackageInfo packageInfo = ApplicationMilanoInTaxi.getPackageInfo();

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
