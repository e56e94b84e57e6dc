/*
 * Result value carrying an ErrorCode, a message and an optional map of extra string details.
 * Inside this package the name Error resolves to this class rather than java.lang.Error.
 */
package co.prisator.hbmx;

import java.util.HashMap;

/**
 * Structure representing an error
 */
public final class Error {
    final ErrorCode mCode;
    final String mMessage;
    /**
     * The map is stored and returned as the same reference, so a change made through getInfo is
     * seen by every holder of this Error.
     */
    final HashMap<String, String> mInfo;

    public Error(
            ErrorCode code,
            String message,
            HashMap<String, String> info
    ) {
        mCode = code;
        mMessage = message;
        mInfo = info;
    }

    public final ErrorCode getCode() {
        return mCode;
    }

    public final String getMessage() {
        return mMessage;
    }

    public final HashMap<String, String> getInfo() {
        return mInfo;
    }

}
