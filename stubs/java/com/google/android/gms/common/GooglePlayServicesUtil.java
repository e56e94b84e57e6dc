/*
 * Stand-in for the Play services check (com.google.android.gms.common.GooglePlayServicesUtil):
 * looks up the Play services package as a phone would and offers the store or settings when it is missing,
 * too old or disabled.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public class GooglePlayServicesUtil {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 6587000;

    /** 0 success, 1 missing, 2 update required, 3 disabled. */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            if (info.applicationInfo != null && !info.applicationInfo.enabled) {
                return 3;
            }
            return info.versionCode < GOOGLE_PLAY_SERVICES_VERSION_CODE ? 2 : 0;
        } catch (PackageManager.NameNotFoundException ex) {
            return 1;
        }
    }

    public static boolean isUserRecoverableError(int code) {
        return code == 1 || code == 2 || code == 3 || code == 9;
    }

    /** A dialog leading to the fix for a recoverable code, null otherwise. */
    public static Dialog getErrorDialog(int code, final Activity activity) {
        if (!isUserRecoverableError(code)) {
            return null;
        }
        final Intent fix = code == 3
                ? new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + GOOGLE_PLAY_SERVICES_PACKAGE))
                : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
        String message = code == 2 ? "This app won't run unless you update Google Play services."
                : code == 3 ? "This app won't run unless you enable Google Play services."
                : "This app won't run without Google Play services, which are missing from your phone.";
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(message)
                .setPositiveButton(code == 2 ? "Update" : code == 3 ? "Enable" : "Get Google Play services",
                        (dialog, which) -> activity.startActivity(fix))
                .create();
    }
}
