/*
 * Callback the app registers through ApiIntf.initializeAppInterface so that native code can hand
 * it log lines with their level, session and source file.
 */
package co.prisator.hbmx;

public abstract class AppCallbackIntf {
    public abstract void logPrint(LogLevel logLevel, String asyncSession, int line, String file, String log);
}
