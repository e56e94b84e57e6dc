/*
 * Analytics properties for picking an app to send an invite: the app name, whether send-to is
 * supported (as a Boolean) and the source screen string.
 */
package co.prisator.marcopolo.backend.logging;

import java.util.HashMap;

final class InviteAppPickProperties
        extends HashMap<String, Object>
    {
        final String appName;
        final boolean sendToSupported;
        final String source;

        InviteAppPickProperties(final String appName, final boolean sendToSupported, final String source)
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
