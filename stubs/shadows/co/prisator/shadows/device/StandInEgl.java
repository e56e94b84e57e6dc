/*
 * Device stand-in: the state of a phone's EGL driver shared by the EGL10 and EGL14 shadows. Handles for displays,
 * configs, contexts and surfaces, the context and surface current on each thread, and the native window of each
 * window surface. A swap on an encoder's input surface hands the frame to that encoder; a swap on a screen surface
 * waits for the next 60 Hz vsync, as a phone's does. No pixels are drawn.
 */
package co.prisator.shadows.device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class StandInEgl {
    static final int SUCCESS = 0x3000;
    private static final AtomicLong _handles = new AtomicLong(0x100);
    private static final Map<Long, Object> _windows = new ConcurrentHashMap<>();
    private static final Map<Long, Long> _presentationNs = new ConcurrentHashMap<>();
    private static final ThreadLocal<long[]> _current = ThreadLocal.withInitial(() -> new long[2]);

    private StandInEgl() {
    }

    static long newHandle() {
        return _handles.getAndIncrement();
    }

    static long createWindowSurface(Object window) {
        long surface = newHandle();
        if (window != null) {
            _windows.put(surface, window);
        }
        return surface;
    }

    static void destroySurface(long surface) {
        _windows.remove(surface);
        _presentationNs.remove(surface);
    }

    static boolean makeCurrent(long surface, long context) {
        long[] current = _current.get();
        current[0] = context;
        current[1] = surface;
        return true;
    }

    static long currentContext() {
        return _current.get()[0];
    }

    static long currentSurface() {
        return _current.get()[1];
    }

    static void setPresentationTime(long surface, long ns) {
        _presentationNs.put(surface, ns);
    }

    static boolean swapBuffers(long surface) {
        Object window = _windows.get(surface);
        if (window == null) {
            return false;
        }
        Long ns = _presentationNs.get(surface);
        if (ShadowSurfaceEncoder.frameDrawn(window, ns == null ? System.nanoTime() : ns)) {
            return true;
        }
        long frameMs = 1000 / 60;
        try {
            Thread.sleep(frameMs - System.currentTimeMillis() % frameMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }
}
