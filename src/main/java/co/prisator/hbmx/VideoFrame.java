/*
 * Holds one decoded or demuxed video frame as up to three byte planes, plus its track, frame kind,
 * flag bits, timestamp and duration. All fields are final, set once in the constructor, and the
 * getters return them unchanged.
 */
package co.prisator.hbmx;

public final class VideoFrame
{
    /**
     * Bit 0, value 1; test with (getFlags() & FRAME_FLAG_DISCARD) != 0 so that other bits are
     * ignored.
     */
    public static final int FRAME_FLAG_DISCARD = 1 << 0;

    final byte[] mPlane0;
    final byte[] mPlane1;
    final byte[] mPlane2;
    final VideoTrackType mTrack;
    final VideoFrameType mType;
    final int mFlags;
    final long mPts;
    final int mDuration;

    public VideoFrame(byte[] mPlane0, byte[] mPlane1, byte[] mPlane2, VideoTrackType mTrack, VideoFrameType mType, int mFlags, long mPts, int mDuration)
    {
        this.mPlane0 = mPlane0;
        this.mPlane1 = mPlane1;
        this.mPlane2 = mPlane2;
        this.mTrack = mTrack;
        this.mType = mType;
        this.mFlags = mFlags;
        this.mPts = mPts;
        this.mDuration = mDuration;
    }

    /**
     * Returns the stored array itself, not a copy, so writes through it change this frame; the
     * same holds for the other planes.
     */
    public final byte[] getPlane0()
    {
        return mPlane0;
    }

    public final byte[] getPlane1()
    {
        return mPlane1;
    }

    public final byte[] getPlane2()
    {
        return mPlane2;
    }

    public final VideoTrackType getTrack()
    {
        return mTrack;
    }

    public final VideoFrameType getType()
    {
        return mType;
    }

    public final int getFlags()
    {
        return mFlags;
    }

    public final long getPts()
    {
        return mPts;
    }

    public final int getDuration()
    {
        return mDuration;
    }
}
