/*
 * Runs the fragment's createRecorder inside doInBackground of a SimpleAsyncTask, keeping recorder
 * setup out of the caller's code path.
 */
package co.prisator.marcopolo.frontend.fragments;

import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;

class CreateRecorderTask extends SimpleAsyncTask {
    final VideoRecorderFragment fragment;

    CreateRecorderTask(VideoRecorderFragment videoRecorderFragment) {
        super();
        fragment = videoRecorderFragment;
    }

    protected void doInBackground() {
        fragment.createRecorder();
    }
}
