/* Stand-in for the obfuscated SLF4J LoggerFactory (org.a.d): a(Class) gives a logger handing on to SLF4J. */
package org.a;

public final class d {
    private d() {
    }

    public static c_2 a(Class<?> cls) {
        return new c_2(cls);
    }
}
