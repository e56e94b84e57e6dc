/* Stand-in for the Messenger SDK's share parameters: the content Uri and its mime type. */
package com.facebook.messenger.sdk;

import android.net.Uri;

public class ShareToMessengerParams {
    public final Uri uri;
    public final String mimeType;

    ShareToMessengerParams(ShareToMessengerParamsBuilder builder) {
        uri = builder.uri;
        mimeType = builder.mimeType;
    }

    public static ShareToMessengerParamsBuilder newBuilder(Uri uri, String mimeType) {
        return new ShareToMessengerParamsBuilder(uri, mimeType);
    }
}
