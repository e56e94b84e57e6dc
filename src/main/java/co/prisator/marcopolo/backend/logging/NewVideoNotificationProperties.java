/*
 * Properties for a new-video notification, holding only the sender string.
 */
package co.prisator.marcopolo.backend.logging;

import java.util.HashMap;

final class NewVideoNotificationProperties
        extends HashMap<String, Object>
    {
        final String sender;

        NewVideoNotificationProperties(final String sender)
        {
            super();
            this.sender = sender;
            this.put("Sender", this.sender);
        }
    }
