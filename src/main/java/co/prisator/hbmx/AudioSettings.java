/*
 * Immutable value holding an audio stream's sample rate, bit rate, channel count and ADTS flag. It
 * is passed to writers, filters and outputs, and Hbmx converts it to and from Android MediaFormat.
 */
package co.prisator.hbmx;

public final class AudioSettings {
    final int mSampleRate;
    /**
     * A bit rate of 0 counts as unset; Hbmx.formatForAudioSettings then leaves KEY_BIT_RATE out of
     * the format.
     */
    final int mBitRate;
    final int mChannelCount;
    final boolean mAdts;

    public AudioSettings(
            int sampleRate,
            int bitRate,
            int channelCount,
            boolean adts
    ) {
        mSampleRate = sampleRate;
        mBitRate = bitRate;
        mChannelCount = channelCount;
        mAdts = adts;
    }

    public final int getSampleRate() {
        return mSampleRate;
    }

    public final int getBitRate() {
        return mBitRate;
    }

    public final int getChannelCount() {
        return mChannelCount;
    }

    public final boolean getAdts() {
        return mAdts;
    }

}
