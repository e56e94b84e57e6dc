/* Stand-in for the crash reporter's listener interface, Crashlytics' CrashlyticsListener. */
package com.crashlytics.android;

public interface CrashlyticsListener {
    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
