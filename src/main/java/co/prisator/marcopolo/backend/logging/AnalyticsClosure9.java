package co.prisator.marcopolo.backend.logging;

import java.util.HashMap;

final class AnalyticsClosure9
        extends HashMap<String, Object>
    {
        final String lastOpenSession;

        AnalyticsClosure9(final String lastOpenSession)
        {
            super();
            this.lastOpenSession = lastOpenSession;
            this.put("LastOpenSession", this.lastOpenSession);
            this.put("Reason", "crash detected");
        }
    }
