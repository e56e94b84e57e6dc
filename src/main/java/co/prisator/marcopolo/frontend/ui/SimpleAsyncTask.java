/*
 * Adapts AsyncTask to parameterless hooks: execute() runs the subclass's doInBackground() on
 * AsyncTask's shared thread pool, then runs onPostExecute() on the main thread.
 */
package co.prisator.marcopolo.frontend.ui;

import android.os.AsyncTask;

public abstract class SimpleAsyncTask extends AsyncTask<Void, Void, Void> {

    /** Does something in the background */
    protected abstract void doInBackground();

    /** Does something last */
    protected void onPostExecute() {

    }

    public void execute() {
        executeOnExecutor(THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        doInBackground();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onPostExecute();
    }
}
