/*
 * Holds the H.264 SPS and PPS parameter-set bytes that a decoder needs before the first frame. The
 * arrays are kept as passed and are not copied.
 */
package co.prisator.hbmx;

public final class H264Extradata {
    final byte[] mSps;
    final byte[] mPps;

    public H264Extradata(byte[] sps, byte[] pps) {
        mSps = sps;
        mPps = pps;
    }

    public final byte[] getSps() {
        return mSps;
    }

    public final byte[] getPps() {
        return mPps;
    }

}
