/*
 * Channel layouts an audio output reports through AudioOutputIntf.getChannelConfig: one channel or
 * two.
 */
package co.prisator.hbmx;

public enum AudioChannelConfig {
    /**
     * MONO
     */
    MONO,
    /**
     * STEREO
     */
    STEREO,
}
