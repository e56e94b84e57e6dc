/* Stand-in for the Messenger SDK's builder of share parameters. */
package com.facebook.messenger.sdk;

import android.net.Uri;

public class ShareToMessengerParamsBuilder {
    final Uri uri;
    final String mimeType;

    ShareToMessengerParamsBuilder(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public ShareToMessengerParams build() {
        return new ShareToMessengerParams(this);
    }
}
