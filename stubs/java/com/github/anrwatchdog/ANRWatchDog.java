/*
 * Replacement for ANRWatchDog (com.github.anrwatchdog): a thread that posts a tick to the main looper and, when
 * the tick is not run within the timeout, reports an ANRError to its listener and stops. (The library's own
 * ANRError has a message with the duration and the threads' stacks as causes, not the main thread's stack.)
 */
package com.github.anrwatchdog;

import android.os.Handler;
import android.os.Looper;

public class ANRWatchDog extends Thread {
    public interface ANRListener {
        void onAppNotResponding(ANRError error);
    }

    private ANRListener _anrListener;
    private final int _timeout;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private volatile boolean _ticked;
    private final Runnable _ticker = new Runnable() {
        @Override
        public void run() {
            _ticked = true;
        }
    };

    public ANRWatchDog(int timeoutMs) {
        super("|ANR-WatchDog|");
        _timeout = timeoutMs;
    }

    public ANRWatchDog setANRListener(ANRListener listener) {
        _anrListener = listener;
        return this;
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
                if (_anrListener != null) {
                    _anrListener.onAppNotResponding(new ANRError(Looper.getMainLooper().getThread()));
                }
                return;
            }
        }
    }
}
