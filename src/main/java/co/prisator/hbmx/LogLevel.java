/*
 * Severity of a log line passed to AppCallbackIntf.logPrint, ordered from the most severe, ERROR,
 * down to TRACE.
 */
package co.prisator.hbmx;

public enum LogLevel {
    /**
     * Error
     */
    ERROR,
    /**
     * Warning
     */
    WARN,
    /**
     * Information
     */
    INFO,
    /**
     * Debug
     */
    DBG,
    /**
     * Trace
     */
    TRACE,
}
