package co.prisator.marcopolo.backend.logging;

import java.util.HashMap;

final class AnalyticsClosure19
        extends HashMap<String, Object>
    {
        final String appName;
        final boolean sendToSupported;
        final String source;

        AnalyticsClosure19(final String appName, final boolean sendToSupported, final String source)
        {
            super();
            this.appName = appName;
            this.sendToSupported = sendToSupported;
            this.source = source;
            this.put("AppName", this.appName);
            this.put("SendToSupported", Boolean.valueOf(this.sendToSupported));
            this.put("Source", this.source);
        }
    }
