/* Stand-in for the crash reporter's listener interface (com.a.a.e, obfuscated CrashlyticsListener). */
package com.a.a;

public interface e {
    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
