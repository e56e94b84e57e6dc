/* Replacement for ANRWatchDog's ANRError: carries the main thread's stack at the time of the hang. */
package com.github.anrwatchdog;

public class ANRError extends Error {
    ANRError(Thread mainThread) {
        super("Application Not Responding");
        setStackTrace(mainThread.getStackTrace());
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
