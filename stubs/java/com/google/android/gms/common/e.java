/*
 * Stand-in for the Play services check (com.google.android.gms.common.e, obfuscated GooglePlayServicesUtil):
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

public class e {
    static final String GMS = "com.google.android.gms";
    static final int MIN_VERSION = 6587000;

    /** 0 success, 1 missing, 2 update required, 3 disabled. */
    public static int a(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(GMS, 0);
            if (info.applicationInfo != null && !info.applicationInfo.enabled) {
                return 3;
            }
            return info.versionCode < MIN_VERSION ? 2 : 0;
        } catch (PackageManager.NameNotFoundException ex) {
            return 1;
        }
    }

    public static boolean a(int code) {
        return code == 1 || code == 2 || code == 3 || code == 9;
    }

    /** A dialog leading to the fix for a recoverable code, null otherwise. */
    public static Dialog a(int code, final Activity activity) {
        if (!a(code)) {
            return null;
        }
        final Intent fix = code == 3
                ? new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + GMS))
                : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GMS));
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
