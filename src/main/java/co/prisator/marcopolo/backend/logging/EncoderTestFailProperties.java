/*
 * Analytics properties for a failed encoder test: the cause, the list of video codec names and the
 * encoder color format as an Integer.
 */
package co.prisator.marcopolo.backend.logging;

import java.util.ArrayList;
import java.util.HashMap;

final class EncoderTestFailProperties
        extends HashMap<String, Object>
    {
        final String cause;
        final ArrayList codecNames;
        final int colorFormat;

        EncoderTestFailProperties(final String cause, final ArrayList codecNames, final int colorFormat)
        {
            super();
            this.cause = cause;
            this.codecNames = codecNames;
            this.colorFormat = colorFormat;
            this.put("Cause", this.cause);
            // The caller's list object itself becomes the value, so later changes to that list
            // show in the map.
            this.put("VideoCodecs", this.codecNames);
            this.put("EncoderColorFormat", Integer.valueOf(this.colorFormat));
        }
    }
