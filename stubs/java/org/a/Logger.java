/* Stand-in: the same logger as org.a.c_2 under its half-deobfuscated name (six task files use it). */
package org.a;

public class Logger extends c_2 {
    Logger(Class<?> cls) {
        super(cls);
    }
}
