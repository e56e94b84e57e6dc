/*
 * Analytics properties for a bot video play: the Owner flag as a Boolean and the Kind string, both
 * set in the constructor.
 */
package co.prisator.marcopolo.backend.logging;

import java.util.HashMap;

final class BotVideoPlayProperties
        extends HashMap<String, Object>
    {
        final boolean owner;
        final String kind;

        BotVideoPlayProperties(final boolean owner, final String kind)
        {
            super();
            this.owner = owner;
            this.kind = kind;
            this.put("Owner", Boolean.valueOf(this.owner));
            this.put("Kind", this.kind);
        }
    }
