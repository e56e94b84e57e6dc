/*
 * The three kinds a VideoFrame can carry: data, sync and codec.
 */
package co.prisator.hbmx;

public enum VideoFrameType {
    DATA,
    SYNC,
    CODEC
}
