/*
 * Stand-in for the Messenger SDK: as on a phone, it sends content to the Messenger app (com.facebook.orca) with
 * a share intent started for a result, returns a reply to Messenger as the activity's result, and reads the
 * thread parameters of an intent with which Messenger opened the app.
 */
package com.facebook.messenger.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MessengerUtils {
    public static final String PACKAGE_NAME = "com.facebook.orca";
    public static final int PROTOCOL_VERSION = 20150314;
    public static final String CATEGORY_THREAD = "com.facebook.orca.category.PLATFORM_THREAD_" + PROTOCOL_VERSION;
    public static final String EXTRA_PROTOCOL_VERSION = "com.facebook.orca.extra.PROTOCOL_VERSION";
    public static final String EXTRA_APP_ID = "com.facebook.orca.extra.APPLICATION_ID";
    public static final String EXTRA_THREAD_TOKEN = "com.facebook.orca.extra.THREAD_TOKEN";
    public static final String EXTRA_METADATA = "com.facebook.orca.extra.METADATA";
    public static final String EXTRA_PARTICIPANTS = "com.facebook.orca.extra.PARTICIPANTS";
    public static final String EXTRA_IS_REPLY = "com.facebook.orca.extra.IS_REPLY";
    public static final String EXTRA_IS_COMPOSE = "com.facebook.orca.extra.IS_COMPOSE";

    /** New share: starts Messenger with the content, the result comes back with requestCode. */
    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(PACKAGE_NAME);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType(params.mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, params.uri);
        intent.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION);
        intent.putExtra(EXTRA_APP_ID, appId(activity));
        activity.startActivityForResult(intent, requestCode);
    }

    /** Reply: hands the content back to the Messenger thread that opened the activity, then finishes it. */
    public static void finishShareToMessenger(Activity activity, ShareToMessengerParams params) {
        MessengerThreadParams thread = getMessengerThreadParamsForIntent(activity.getIntent());
        if (thread == null) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            return;
        }
        Intent result = new Intent();
        result.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        result.setDataAndType(params.uri, params.mimeType);
        result.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION);
        result.putExtra(EXTRA_APP_ID, appId(activity));
        result.putExtra(EXTRA_THREAD_TOKEN, thread.threadToken);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /** Null unless the intent is one with which Messenger opened the app for a thread. */
    public static MessengerThreadParams getMessengerThreadParamsForIntent(Intent intent) {
        if (intent == null || !intent.hasCategory(CATEGORY_THREAD)) {
            return null;
        }
        MessengerThreadParams.Origin origin = intent.getBooleanExtra(EXTRA_IS_REPLY, false)
                ? MessengerThreadParams.Origin.REPLY_FLOW
                : intent.getBooleanExtra(EXTRA_IS_COMPOSE, false)
                        ? MessengerThreadParams.Origin.COMPOSE_FLOW : MessengerThreadParams.Origin.UNKNOWN;
        return new MessengerThreadParams(origin, intent.getStringExtra(EXTRA_THREAD_TOKEN),
                intent.getStringExtra(EXTRA_METADATA), intent.getStringExtra(EXTRA_PARTICIPANTS));
    }

    /** The Facebook app id from the manifest meta-data, as the SDK reads it. */
    static String appId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }
}
