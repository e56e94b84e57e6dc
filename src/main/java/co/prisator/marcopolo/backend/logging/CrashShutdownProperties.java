/*
 * Event properties for a shutdown classed as a crash: the last open session under LastOpenSession
 * and the fixed Reason "crash detected".
 */
package co.prisator.marcopolo.backend.logging;

import java.util.HashMap;

final class CrashShutdownProperties
        extends HashMap<String, Object>
    {
        final String lastOpenSession;

        CrashShutdownProperties(final String lastOpenSession)
        {
            super();
            this.lastOpenSession = lastOpenSession;
            this.put("LastOpenSession", this.lastOpenSession);
            this.put("Reason", "crash detected");
        }
    }
