/*
 * Singleton that owns the scheduled executors on which the queueable tasks run, one executor per
 * kind of work, each reached through a package-private queue overload chosen by the task's static
 * type. A task's own queue(delay) calls the matching overload, which wraps the task and schedules
 * it after the delay. Video downloads also pass through a pause flag and a list of queued videos,
 * so pauseVideoDownloads and cancelVideoDownloads can stop work already scheduled. Resuming
 * downloads or regaining connectivity asks ModelLibrary to run its sync service.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Video;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManager {

    /**
     * Gives worker threads readable names: a factory made with "Request worker" names its first
     * thread "Request worker - 1", then "- 2", and so on; the AtomicInteger keeps the numbers
     * unique if threads are created concurrently.
     */
    private static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);
        private final String _name;

        public NamedThreadFactory(String name) {
            _name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, _name + " - " + mCount.getAndIncrement());
        }
    }

    static final Logger Log = LoggerFactory.getLogger(TaskManager.class);
    
    /**
     * A core pool size of 1 makes tasks on that executor run one at a time in scheduled order;
     * thumbnail downloads get 5 workers, so up to five can run in parallel.
     */
    private final ScheduledThreadPoolExecutor _thumbUploadQueue = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("Thumb upload worker"));
    private final ScheduledThreadPoolExecutor _videoPrepQueue = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("Video prep worker"));
    private final ScheduledThreadPoolExecutor _videoUploadQueue = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("Video upload worker"));
    private final ScheduledThreadPoolExecutor _thumbDownloadQueue = new ScheduledThreadPoolExecutor(5, new NamedThreadFactory("Thumb download worker"));
    private final ScheduledThreadPoolExecutor _videoDownloadQueue = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("Video download worker"));
    private final ScheduledThreadPoolExecutor _requestQueue = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("Request worker"));


    /**
     * Videos whose download tasks were scheduled, kept so cancelVideoDownloads can call
     * cancelVideoDownloadTask on each; a concurrent queue can be iterated while other threads add
     * to it.
     */
    private final ConcurrentLinkedQueue<Video> _downloadVideoQueueVideos = new ConcurrentLinkedQueue<Video>();
    /**
     * volatile so a pause set on one thread is seen by the next queue call made on another.
     */
    private volatile boolean _videoDownloadsPaused = false;

    private static TaskManager _instance;

    private TaskManager() {
    }
    ScheduledFuture<?>  queue(final RequestTask task, long delayMillis) {
        return _requestQueue.schedule(wrapRunnable(task), delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels each tracked video's download, then forgets all of them; on its own it does not
     * refuse new downloads, which is what pauseVideoDownloads adds.
     */
    public void cancelVideoDownloads() {
        Log.trace("Video downloads cancelled");
        Iterator<Video> i = _downloadVideoQueueVideos.iterator();
        while (i.hasNext()) {
            i.next().cancelVideoDownloadTask();
        }
        _downloadVideoQueueVideos.clear();
    }

    /**
     * Cancels before setting the flag, so downloads already scheduled are stopped and later queue
     * calls are refused.
     */
    public void pauseVideoDownloads() {
        cancelVideoDownloads();
        Log.trace("Video downloads paused");
        _videoDownloadsPaused  = true;
    }

    public void resumeVideoDownloads() {
        Log.trace("Video downloads resumed");
        _videoDownloadsPaused  = false;
        ModelLibrary.getInstance().runSyncService(false);
    }

    /**
     * Only a regained connection triggers a sync; losing the connection does nothing here.
     */
    public void handleConnectivityChange(boolean hasInternetConnection) {
        if (hasInternetConnection) {
            ModelLibrary.getInstance().runSyncService(false);
        }
    }

    ScheduledFuture<?> queue(final ThumbUploadTask task, final long delayMillis) {
        return _thumbUploadQueue.schedule(wrapRunnable(task), delayMillis, TimeUnit.MILLISECONDS);
    }

    ScheduledFuture<?> queue(final VideoPrepTask task, final long delayMillis) {
        return _videoPrepQueue.schedule(wrapRunnable(task), delayMillis, TimeUnit.MILLISECONDS);
    }

    ScheduledFuture<?> queue(final VideoUploadTask task, final long delayMillis) {
        return _videoUploadQueue.schedule(wrapRunnable(task), delayMillis, TimeUnit.MILLISECONDS);
    }

    ScheduledFuture<?> queue(final ThumbDownloadTask task, final long delayMillis) {
        return _thumbDownloadQueue.schedule(wrapRunnable(task), delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Icon uploads share the thumbnail upload executor, and icon downloads share the thumbnail
     * download pool, so they compete with thumbnails for the same workers.
     */
    ScheduledFuture<?> queue(final IconUploadTask task, final long delayMillis) {
        return _thumbUploadQueue.schedule(wrapRunnable(task), delayMillis, TimeUnit.MILLISECONDS);
    }

    ScheduledFuture<?> queue(final IconDownloadTask task, final long delayMillis) {
        return _thumbDownloadQueue.schedule(wrapRunnable(task), delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns null when downloads are paused, so callers must allow a null future; the video is
     * recorded before scheduling so a cancel can reach it.
     */
    ScheduledFuture<?> queue(final VideoDownloadTask task, final long delayMillis) {
        ScheduledFuture<?> downloadTaskFuture = null;
        if (!_videoDownloadsPaused) {
            _downloadVideoQueueVideos.add(task.getVideo());
            downloadTaskFuture = _videoDownloadQueue.schedule(wrapRunnable(task), delayMillis, TimeUnit.MILLISECONDS);
        }
        else {
            Log.trace("Downloads: video not queued for download because downloads are paused.");
        }
        return downloadTaskFuture;
    }

    /**
     * The returned Thread serves as the Runnable handed to schedule: the executor calls its run
     * method on one of its own worker threads, and that call runs the task.
     */
    private Thread wrapRunnable(final BaseTask task) {
        Thread thread = new Thread(task.getName()) {
            @Override
            public void run() {
                task.run();
            }
        };
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.error("Uncaught exception in runnable", ex);
                throw new RuntimeException(ex);
            }
        });
        return thread;
    }

    /**
     * Lazily creates the single instance; synchronized so two threads calling at once cannot
     * create two managers.
     */
    public synchronized static TaskManager getInstance() {
        if (_instance == null) {
            _instance = new TaskManager();
        }
        return _instance;
    }
}
