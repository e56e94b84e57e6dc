/*
 * Map of error properties built from a throwable, holding its toString under the key "Throwable";
 * the throwable must not be null because toString is called on it in the constructor.
 */
package co.prisator.marcopolo.frontend.fragments;

import java.util.HashMap;

class CameraErrorProperties extends HashMap {
    final Throwable throwable;
    final VideoRecorderFragment fragment;

    CameraErrorProperties(VideoRecorderFragment videoRecorderFragment, Throwable throwable) {
        fragment = videoRecorderFragment;
        this.throwable = throwable;
        put("Throwable", throwable.toString());
    }
}
