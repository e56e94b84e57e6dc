/*
 * Plain value holding an HTTP status code, a single-valued header map and the body bytes. The
 * references are stored as given, so later changes to the map or array show through the getters.
 */
package co.prisator.hbmx;

import java.util.HashMap;

/**
 * Structure passed as response from the server
 *
 */
public final class HttpResponse {
    final int mHttpCode;
    final HashMap<String, String> mHeaders;
    final byte[] mBody;

    public HttpResponse(
            int httpCode,
            HashMap<String, String> headers,
            byte[] body
    ) {
        mHttpCode = httpCode;
        mHeaders = headers;
        mBody = body;
    }

    public final int getHttpCode() {
        return mHttpCode;
    }

    public final HashMap<String, String> getHeaders() {
        return mHeaders;
    }

    public final byte[] getBody() {
        return mBody;
    }

}
