/* Replacement for ANRWatchDog's ANRError (com.c.a.a_2): carries the main thread's stack at the time of the hang. */
package com.c.a;

public class a_2 extends Error {
    a_2(Thread mainThread) {
        super("Application Not Responding");
        setStackTrace(mainThread.getStackTrace());
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
