/*
 * Event properties for a shutdown classed as a missing app close: the last open session and the
 * fixed Reason "missing app close".
 */
package co.prisator.marcopolo.backend.logging;

import java.util.HashMap;

final class MissingAppCloseProperties
        extends HashMap<String, Object>
    {
        final String lastOpenSession;

        MissingAppCloseProperties(final String lastOpenSession)
        {
            super();
            this.lastOpenSession = lastOpenSession;
            this.put("LastOpenSession", this.lastOpenSession);
            this.put("Reason", "missing app close");
        }
    }
