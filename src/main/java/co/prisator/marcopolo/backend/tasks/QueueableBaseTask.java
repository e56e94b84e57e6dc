/*
 * BaseTask that subclasses schedule after a delay, returning the ScheduledFuture of the queued
 * run.
 */
package co.prisator.marcopolo.backend.tasks;

import java.util.concurrent.ScheduledFuture;

public abstract class QueueableBaseTask extends BaseTask {
    public QueueableBaseTask(String name) {
        super(name);
    }

    public abstract ScheduledFuture queue(long delay);
}
