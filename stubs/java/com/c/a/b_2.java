/*
 * Replacement for ANRWatchDog (com.c.a.b_2): a thread that posts a tick to the main looper and, when the tick
 * is not run within the timeout, reports an a_2 error to its listener and stops.
 */
package com.c.a;

import android.os.Handler;
import android.os.Looper;

public class b_2 extends Thread {
    /** ANRListener. */
    public interface a_2 {
        void onAppNotResponding(com.c.a.a_2 error);
    }

    public a_2 a;
    private final int _timeout;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private volatile boolean _ticked;
    private final Runnable _ticker = new Runnable() {
        @Override
        public void run() {
            _ticked = true;
        }
    };

    public b_2(int timeoutMs) {
        super("|ANR-WatchDog|");
        _timeout = timeoutMs;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            _ticked = false;
            _handler.post(_ticker);
            try {
                Thread.sleep(_timeout);
            } catch (InterruptedException e) {
                return;
            }
            if (!_ticked) {
                if (a != null) {
                    a.onAppNotResponding(new com.c.a.a_2(Looper.getMainLooper().getThread()));
                }
                return;
            }
        }
    }
}
