/*
 * Holds back events from Logentries until the token can be read from the library settings,
 * dropping every event before that.
 */
package co.prisator.marcopolo.backend.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;

import co.prisator.marcopolo.backend.ModelLibrary;

public class LogentriesAppender extends com.logentries.logback.LogentriesAppender {
    /**
     * Static, so a token found by one instance is shared by all and the lookup stops; a null token
     * in the settings leaves it null, and the lookup repeats on the next event.
     */
    private static String _token = null;

    @Override
    protected void append(ILoggingEvent event) {
        if (_token == null && ModelLibrary.isInitialized()) {
            ModelLibrary modelLibrary = ModelLibrary.getInstance();
            ModelLibrary.LibrarySettings librarySettings = modelLibrary.getLibrarySettings();
            if (librarySettings != null) {
                _token = librarySettings.logentriesToken;
                this.setToken(_token);
            }
        }

        if (_token != null) {
            super.append(event);
        }
    }
}
