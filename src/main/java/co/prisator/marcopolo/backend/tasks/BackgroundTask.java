/*
 * Fire-and-forget Runnable base. execute() submits the task to one static ThreadPoolExecutor
 * shared by every subclass. run() then calls doInBackground on a pool thread and puts the task
 * name in the thread's name while the work runs.
 */
package co.prisator.marcopolo.backend.tasks;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * AsyncTask that runs on the THREAD_POOL_EXECUTOR but that does not handle UI interaction.
 */
public abstract class BackgroundTask implements Runnable {
    private final String _name;

    public BackgroundTask(String name) {
        _name = name;
    }

    public final BackgroundTask execute() {
        THREAD_POOL_EXECUTOR.execute(this);
        return this;
    }

    @Override
    public final void run() {
        Thread.currentThread().setName("Async task worker - " + _name);
        doInBackground();
        Thread.currentThread().setName("Async task worker - idle");
    }

    /**
     * Override this function to do all your background processing.  This function
     * runs on its own thread.
     */
    protected abstract void doInBackground();

    /**
     * Pool sizes scale with the processor count: with 4 processors the core size is 5 and the
     * maximum is 9.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        @Override
        public final Thread newThread(Runnable r) {
            return new Thread(r, "Async task worker - idle");
        }
    };

    /**
     * The queue has no capacity bound. Once the core threads are busy, further tasks wait here
     * rather than starting extra threads up to the maximum.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>();

    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
}
