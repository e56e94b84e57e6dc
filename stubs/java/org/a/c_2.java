/*
 * Stand-in for the logging facade that the code uses under obfuscated names (org.a.c_2 = an SLF4J Logger).
 * It hands every call on to the real org.slf4j logger (logback underneath). Only the called overloads.
 */
package org.a;

public class c_2 {
    private final org.slf4j.Logger logger;

    public c_2(Class<?> cls) {
        logger = org.slf4j.LoggerFactory.getLogger(cls);
    }

    public void trace(String msg) { logger.trace(msg); }
    public void trace(String format, Object arg) { logger.trace(format, arg); }
    public void trace(String format, Object... args) { logger.trace(format, args); }
    public void debug(String msg) { logger.debug(msg); }
    public void debug(String format, Object arg) { logger.debug(format, arg); }
    public void debug(String format, Object arg1, Object arg2) { logger.debug(format, arg1, arg2); }
    public void debug(String format, Object... args) { logger.debug(format, args); }
    public void debug(String msg, Throwable t) { logger.debug(msg, t); }
    public void info(String msg) { logger.info(msg); }
    public void info(String format, Object arg) { logger.info(format, arg); }
    public void info(String format, Object arg1, Object arg2) { logger.info(format, arg1, arg2); }
    public void info(String format, Object... args) { logger.info(format, args); }
    public void warn(String msg) { logger.warn(msg); }
    public void warn(String format, Object arg) { logger.warn(format, arg); }
    public void warn(String msg, Throwable t) { logger.warn(msg, t); }
    public void error(String msg) { logger.error(msg); }
    public void error(String format, Object arg) { logger.error(format, arg); }
    public void error(String msg, Throwable t) { logger.error(msg, t); }
}
