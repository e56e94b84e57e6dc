/*
 * Names each thread it creates "Database Worker #1", "#2" and so on, using an atomic counter so
 * that concurrent calls never share a number.
 */
package co.prisator.marcopolo.backend.ormlite;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class WorkerThreadFactory implements ThreadFactory {
    private final AtomicInteger mCount = new AtomicInteger(1);

    @Override
    public final Thread newThread(Runnable r) {
        return new Thread(r, "Database Worker #" + mCount.getAndIncrement());
    }
}
