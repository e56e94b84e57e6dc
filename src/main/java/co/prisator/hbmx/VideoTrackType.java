/*
 * Two constants that mark a track as video or audio.
 */
package co.prisator.hbmx;

public enum VideoTrackType {
    VIDEO,
    AUDIO;
}
