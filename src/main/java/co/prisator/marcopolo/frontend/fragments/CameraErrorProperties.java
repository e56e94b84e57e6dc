package co.prisator.marcopolo.frontend.fragments;

import java.util.HashMap;

class VideoRecorderFragmentClosure10 extends HashMap {
    final Throwable throwable;
    final VideoRecorderFragment fragment;

    VideoRecorderFragmentClosure10(VideoRecorderFragment videoRecorderFragment, Throwable throwable) {
        fragment = videoRecorderFragment;
        this.throwable = throwable;
        put("Throwable", throwable.toString());
    }
}
