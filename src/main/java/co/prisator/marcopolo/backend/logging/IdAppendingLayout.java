/*
 * Extends logback's pattern layout so every formatted line ends with the user id, session id and
 * device id, followed by a newline.
 */
package co.prisator.marcopolo.backend.logging;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;

import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.utils.Preferences;

public class IdAppendingLayout extends PatternLayout
{
    /**
     * Maps the d and date conversion words to USDateConverter in the constructor, ahead of the
     * pattern being parsed when the layout starts.
     */
    public IdAppendingLayout() {
      defaultConverterMap.put( "d", USDateConverter.class.getName()  );
      defaultConverterMap.put( "date", USDateConverter.class.getName()  );
    }

    @Override
    public String doLayout(ILoggingEvent event)
    {
        String superResult = super.doLayout(event);

        ModelLibrary modelLibrary = ModelLibrary.getInstance();
        Preferences pref = Preferences.getInstance();

        String sessionId = modelLibrary.getSessionID();
        String userId = pref.getString("SERVER_USER_ID");
        String deviceId = pref.getString("DEVICE_ID");

        // The ids are read again for each event; any of them that is null is printed as the text
        // null.
        return superResult + " - " + "uid=" + userId + " " + "sid=" + sessionId + " " + "did=" + deviceId + "\n";
    }
}
