/* Stand-in: the same factory as org.a.d under its half-deobfuscated name. */
package org.a;

public final class LoggerFactory {
    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls);
    }
}
