/*
 * Base for tasks that return an ErrorCode. runSynchronous calls runTask on the caller's thread and
 * passes the result to the completion listener before returning it. run() delegates to
 * runSynchronous, so the task can also be handed to an executor.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.ErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTask implements Runnable {
    private static final Logger Log = LoggerFactory.getLogger(BaseTask.class);

    public interface OnTaskCompleteListener {
        public void onTaskComplete(ErrorCode result);
    }

    public interface OnTaskProgressListener {
        public void onTaskProgress(int percentage);
    }

    private final String _name;
    private OnTaskProgressListener _onTaskProgressListener;
    private OnTaskCompleteListener _onTaskCompleteListener;

    public BaseTask(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setOnCompleteListener(OnTaskCompleteListener onTaskCompleteListener) {
        _onTaskCompleteListener = onTaskCompleteListener;
    }

    protected abstract ErrorCode runTask();

    /**
     * Any Throwable from runTask or from the listener is logged and rethrown wrapped in a
     * RuntimeException. The listener hears only of results that runTask returns normally.
     */
    public ErrorCode runSynchronous() {
        try {
            ErrorCode result = runTask();
            notifyTaskComplete(result);
            return result;
        } catch (Throwable t) {
            Log.error("Failed to run task synchronously", t);
            throw new RuntimeException(t);
        }
    }

    @Override
    public void run() {
        runSynchronous();
    }

    /**
     * No-op by default; subclasses that hold a running subtask override it.
     */
    public void cancel() {
        // Nothing
    }

    protected void notifyTaskProgress(int progress) {
        if (_onTaskProgressListener != null)
            _onTaskProgressListener.onTaskProgress(progress);
    }

    protected void notifyTaskComplete(ErrorCode result) {
        if (_onTaskCompleteListener != null)
            _onTaskCompleteListener.onTaskComplete(result);
    }
}
