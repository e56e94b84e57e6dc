/*
 * Timer tick that, on the fragment view's thread, stops recording past the maximum duration and
 * reports elapsed and maximum time to the listener.
 */
package co.prisator.marcopolo.frontend.fragments;

import co.prisator.marcopolo.backend.models.Video;

import java.util.TimerTask;

class RecordingTimerTask extends TimerTask {

    final Video video;
    final VideoRecorderFragment fragment;

    RecordingTimerTask(VideoRecorderFragment videoRecorderFragment, Video video) {
        fragment = videoRecorderFragment;
        this.video = video;
    }

    public void run() {
        // Without an activity the tick does nothing.
        if (fragment.getActivity() != null) {
            fragment.getView().post(new Runnable() {
                public void run() {
                    long millisSince;
                    // A maximum of 0 means no limit. Example: start 1000, now 31500, max 30000
                    // gives 30500, over the limit, so stop(false) runs.
                    if (fragment._maxDurationMs != 0L && System.currentTimeMillis() - fragment._startTime > fragment._maxDurationMs) {
                        fragment.stop(false);
                    }
                    if (fragment._listener != null) {
                        millisSince = System.currentTimeMillis() - fragment._startTime;
                        // The listener receives -1 as the maximum when there is no limit, and the
                        // time is still reported in the same tick that stopped.
                        long maxDuration = fragment._maxDurationMs != 0L ? fragment._maxDurationMs : -1L;
                        fragment._listener.onRecorderUpdateRecordingTime(video, millisSince, maxDuration);
                    }
                }
            });
        }
    }
}
