/*
 * Runs tasks one after another. queueTask asks nextTask for a task only when none is pending,
 * registers the chain as its completion listener and queues it. A SUCCESS result queues the next
 * task at once. Any other result stops the chain until queueTask is called again, and a null from
 * nextTask ends it.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.ErrorCode;

public abstract class QueueableTaskChain implements BaseTask.OnTaskCompleteListener {
    protected volatile QueueableBaseTask _task;

    protected abstract QueueableBaseTask nextTask();

    public synchronized void queueTask(long delay) {
        if (_task == null) {
            _task = nextTask();
            if (_task != null) {
                _task.setOnCompleteListener(this);
                _task.queue(delay);
            }
        }
    }

    public synchronized void queueTask() {
        queueTask(0);
    }

    public synchronized void cancelTask() {
        if (_task != null) {
            _task.cancel();
            _task = null;
        }

    }

    @Override
    public synchronized void onTaskComplete(ErrorCode result) {
        _task = null;
        if (result == ErrorCode.SUCCESS) {
            queueTask();
        }
    }
}
