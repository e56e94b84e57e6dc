/*
 * Contract for an audio output that plays from a pull-style AudioFrameProvider. The provider and
 * its AudioSettings must be set through setPlaybackFrameProvider before play, which then draws
 * frames from it. pause halts output and stopPlayback ends it. getChannelConfig and getSampleRate
 * report the output's own format, so callers can match the data they supply.
 */
package co.prisator.hbmx;

/**
 * There is no native proxy here, so every instance is a Java subclass.
 */
public abstract class AudioOutputIntf {
    /**
     * Plays the content returned from the audio frame provider
     * previously supplied using setPlaybackFrameProvider.
     *
     * @return True if play was successful
     */
    public abstract boolean play();

    /**
     * Pauses the audio playback.
     */
    public abstract void pause();

    /**
     * Stops and terminates the playback of the audio
     */
    public abstract void stopPlayback();

    /**
     * Configures the frame provider that will be used to provide raw audio
     * during playback.
     *
     * @param frameProvider
     *            A reference to a AudioFrameProvider derived class which will
     *            be queried for the next frame to be played on the speaker
     */
    public abstract void setPlaybackFrameProvider(AudioFrameProvider frameProvider,
            AudioSettings audioSettings);

    /**
     * Set the playback rate
     */
    public abstract void setPlaybackRate(double rate);

    /**
     * Returns the channel configuration for this interface
     *
     * @return The AudioChannelConfig value representing the audio channel
     *         configuration
     */
    public abstract AudioChannelConfig getChannelConfig();

    /**
     * Returns the number of samples per second for each channel
     *
     * @return The sample rate in samples per second
     */
    public abstract int getSampleRate();
}
