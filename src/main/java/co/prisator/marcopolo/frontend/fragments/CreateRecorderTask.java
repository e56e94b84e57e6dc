package co.prisator.marcopolo.frontend.fragments;

import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;

class VideoRecorderFragmentClosure6 extends SimpleAsyncTask {
    final VideoRecorderFragment fragment;

    VideoRecorderFragmentClosure6(VideoRecorderFragment videoRecorderFragment) {
        super();
        fragment = videoRecorderFragment;
    }

    protected void doInBackground() {
        fragment.createRecorder();
    }
}
