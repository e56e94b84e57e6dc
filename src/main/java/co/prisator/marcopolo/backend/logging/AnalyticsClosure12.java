package co.prisator.marcopolo.backend.logging;

import java.util.HashMap;

final class AnalyticsClosure12
        extends HashMap<String, Object>
    {
        final String sender;

        AnalyticsClosure12(final String sender)
        {
            super();
            this.sender = sender;
            this.put("Sender", this.sender);
        }
    }
