/*
 * Formats millisecond timestamps with a US-locale pattern, reusing the last string when the same
 * timestamp comes in again.
 */
package co.prisator.marcopolo.backend.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class USCachingDateFormatter {
    long lastTimestamp = -1;
    String cachedStr = null;
    final SimpleDateFormat sdf;

    public USCachingDateFormatter(String pattern) {
        sdf = new SimpleDateFormat(pattern, Locale.US);
    }

    public final String format(long now) {

        // The lock guards the cache fields and the SimpleDateFormat together, since
        // SimpleDateFormat is not safe for concurrent use.
        synchronized (this) {
            if (now != lastTimestamp) {
                lastTimestamp = now;
                cachedStr = sdf.format(new Date(now));
            }
            return cachedStr;
        }
    }

    public void setTimeZone(TimeZone tz) {
        sdf.setTimeZone(tz);
    }
}
