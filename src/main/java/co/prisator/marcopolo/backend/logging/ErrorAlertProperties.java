/*
 * Analytics properties for an error alert: Cause and Message, plus optional extra entries merged
 * in.
 */
package co.prisator.marcopolo.backend.logging;

import java.util.HashMap;
import java.util.Map;

final class ErrorAlertProperties
        extends HashMap<String, Object>
    {
        final String cause;
        final String message;
        final Map additionalInfo;

        ErrorAlertProperties(final String cause, final String message, final Map additionalInfo)
        {
            super();
            this.cause = cause;
            this.message = message;
            this.additionalInfo = additionalInfo;
            this.put("Cause", this.cause);
            this.put("Message", this.message);

            // The extra entries are copied after Cause and Message, so extra keys with those names
            // replace them; a null map adds nothing.
            if (this.additionalInfo != null) {
                this.putAll(this.additionalInfo);
            }
        }
    }
