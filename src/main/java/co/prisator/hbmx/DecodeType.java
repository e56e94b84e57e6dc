/*
 * Tells a reader which streams to decode: all of them, none of them, or only those whose video or
 * audio was enabled when the reader was created.
 */
package co.prisator.hbmx;

public enum DecodeType {
    /**
     * Readers should decode video and audio
     */
    ALL,
    /**
     * Video, audio are decoded based on if they are enabled/disabled at creation time
     */
    IF_ENABLED,
    /**
     * Decode if video is enabled at creation time
     */
    IF_VIDEO,
    /**
     * Decode if audio is enabled at creation time
     */
    IF_AUDIO,
    /**
     * Do not decode anything
     */
    NONE,
}
