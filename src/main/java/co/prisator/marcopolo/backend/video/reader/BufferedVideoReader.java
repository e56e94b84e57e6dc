/*
 * Demuxes an MP4, from a file or a download stream, into separate in-memory queues of compressed
 * video and audio frames for a decoder to consume. Callers open a source, select tracks to get
 * their MediaFormat, and call start to enable buffering. They then pull frames with getNextFrame
 * or peekNextFrame, optionally blocking in waitForData first. Buffering runs on the caller's
 * thread and, for streams, on a background task per progress callback; both take the bufferEvent
 * lock, which guards the queues, the buffered duration and the flags. The buffered span is
 * measured on video timestamps only and bounded by setBufferRange.
 */
package co.prisator.marcopolo.backend.video.reader;

import android.media.MediaFormat;

import co.prisator.hbmx.AudioSettings;
import co.prisator.hbmx.DecodeType;
import co.prisator.hbmx.DownloadStreamIntf;
import co.prisator.hbmx.DownloadStreamProgressIntf;
import co.prisator.hbmx.H264Extradata;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.Mp4ReaderIntf;
import co.prisator.hbmx.VideoFrame;
import co.prisator.hbmx.VideoFrameType;
import co.prisator.hbmx.VideoSettings;
import co.prisator.hbmx.VideoTrackType;
import co.prisator.marcopolo.backend.tasks.BackgroundTask;
import co.prisator.marcopolo.backend.video.Frame;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferedVideoReader extends DownloadStreamProgressIntf
{
    private final static Logger Log = LoggerFactory.getLogger(BufferedVideoReader.class);
    private int rotation;
    private Mp4ReaderIntf mp4Reader;
    private ArrayList<Frame> videoFrames = new ArrayList<>();
    private ArrayList<Frame> audioFrames = new ArrayList<>();
    private long maxBufferDuration;
    private long minBufferDuration;
    private long bufferDuration;
    private final Object bufferEvent = new Object();
    private boolean readyToBuffer;
    private boolean released;

    /**
     * Converts seconds to microseconds to match frame timestamps, so 1.5 s becomes 1500000. The
     * minimum is what waitForData waits for, and the maximum is where bufferAvailableFrames stops
     * reading.
     */
    public void setBufferRange(float minimumSeconds, float maximumSeconds)
    {
        minBufferDuration = (long)(minimumSeconds * 1000.0f * 1000.0f);
        maxBufferDuration = (long)(maximumSeconds * 1000.0f * 1000.0f);
    }

    public void openFile(String filename) throws Exception
    {
        mp4Reader = Hbmx.mp4ReaderFromFile(filename);
        co.prisator.hbmx.Error e = mp4Reader.open();
        if (e != null) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    public void openStream(DownloadStreamIntf stream) throws Exception
    {
        mp4Reader = Hbmx.mp4ReaderFromStream(stream);
        // Registered before open so that newDataAvailable triggers buffering as the stream grows.
        stream.addProgressCallback(this);
        co.prisator.hbmx.Error e = mp4Reader.open();
        if (e != null) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * Marks the reader released and wakes one thread blocked in waitForData, so it returns instead
     * of waiting for more data.
     */
    public void interrupt()
    {
        synchronized (bufferEvent) {
            mp4Reader.interruptOpen();
            released = true;
            bufferEvent.notify();
        }
    }

    // Track types: 1 = video, 2 = audio
    public MediaFormat select(int type)
    {
        MediaFormat mediaFormat = null;
        // Returns null for any type other than 1 or 2. For video, the SPS and PPS parsed from the
        // track's extradata become csd-0 and csd-1 so a decoder can be configured, and the track
        // is switched to Annex B output.
        if (type == 1 || type == 2) {
            if (type == 1) {
                VideoSettings videoSettings = mp4Reader.selectVideoTrack();
                byte[] extradata = mp4Reader.getExtradata(VideoTrackType.VIDEO);
                mediaFormat = Hbmx.formatForVideoSettings(videoSettings);
                mediaFormat.setString(MediaFormat.KEY_MIME, "video/avc");
                if (extradata != null) {
                    H264Extradata h264Extradata = mp4Reader.parseH264Extradata(extradata);
                    ByteBuffer sps = ByteBuffer.wrap(h264Extradata.getSps());
                    ByteBuffer pps = ByteBuffer.wrap(h264Extradata.getPps());
                    mediaFormat.setByteBuffer("csd-0", sps);
                    mediaFormat.setByteBuffer("csd-1", pps);
                }
                // Reset first, so any rotation other than 90, 180 or 270 reads as 0.
                rotation = 0;
                switch (videoSettings.getRotation()) {
                    case ROTATE90:
                        rotation = 90; break;
                    case ROTATE180:
                        rotation = 180; break;
                    case ROTATE270:
                        rotation = 270; break;
                    default:
                        break;
                }
                mp4Reader.readVideoAsAnnexB();
            } else {
                AudioSettings audioSettings = mp4Reader.selectAudioTrack();
                byte[] extradata = mp4Reader.getExtradata(VideoTrackType.AUDIO);
                mediaFormat = Hbmx.formatForAudioSettings(audioSettings);
                mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
                if (extradata != null) {
                    mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(extradata));
                }
            }
        }
        return mediaFormat;
    }

    /**
     * Until this runs, bufferAvailableFrames reads nothing; close clears the flag again.
     */
    public void start()
    {
        synchronized (bufferEvent) {
            if (!readyToBuffer) {
                readyToBuffer = true;
            }
        }
    }

    /**
     * Also disables buffering, so bufferAvailableFrames stops reading from the closed reader, and
     * wakes a waiter.
     */
    public void close()
    {
        synchronized (bufferEvent) {
            mp4Reader.close();
            released = true;
            readyToBuffer = false;
            bufferEvent.notify();
        }
    }

    /**
     * Tops up the buffer before taking the head of the queue, and returns null when that queue is
     * empty. Any type other than 1 reads the audio queue. Only video removals recompute the
     * buffered duration, since it is measured on video frames.
     */
    public Frame getNextFrame(int wantedTrackType)
    {
        Frame retval = null;
        bufferAvailableFrames();
        synchronized (bufferEvent) {
            if (wantedTrackType == 1) {
                if (videoFrames.size() > 0) {
                    retval = videoFrames.remove(0);
                    updateBufferDuration();
                }
            } else {
                if (audioFrames.size() > 0) {
                    retval = audioFrames.remove(0);
                }
            }
        }
        return retval;
    }

    /**
     * Returns the head frame without removing it and without buffering more.
     */
    public Frame peekNextFrame(int wantedTrackType)
    {
        Frame retval = null;
        synchronized (bufferEvent) {
            if (wantedTrackType == 1) {
                if (videoFrames.size() > 0) {
                    retval = videoFrames.get(0);
                }
            } else {
                if (audioFrames.size() > 0) {
                    retval = audioFrames.get(0);
                }
            }
        }
        return retval;
    }

    /**
     * Blocks until the buffered video span reaches the minimum, the reader is released, or the
     * source is at end of file. It is woken after each video frame added and by close or
     * interrupt.
     */
    public void waitForData() throws InterruptedException
    {
        bufferAvailableFrames();
        synchronized (bufferEvent) {
            while (bufferDuration < minBufferDuration && !released && !mp4Reader.isEof()) {
                bufferEvent.wait();
            }
        }
    }

    /**
     * Reports end of file only when both queues are drained and the reader itself has reached its
     * end.
     */
    public boolean isEOF()
    {
        synchronized (bufferEvent) {
            if (videoFrames.size() > 0 || audioFrames.size() > 0) return false;
            return mp4Reader.isEof();
        }
    }

    public boolean isTrackEOF(int wantedTrackType)
    {
        synchronized (bufferEvent) {
            return ((wantedTrackType == 1 ? videoFrames : audioFrames).size() == 0) && mp4Reader.isEof();
        }
    }

    // DownloadStreamProgressIntf
    @Override public void newDataAvailable()
    {
        // Buffer on a background thread.
        new BackgroundTask("Buffer available frames") {
            @Override
            protected void doInBackground()
            {
                bufferAvailableFrames();
            }
        }.execute();
    }

    @Override public void downloadComplete(co.prisator.hbmx.Error err)
    {
    }

    /**
     * Returns the rotation value encoded in the video file
     * Only valid once a video track has been selected.  Will be 0 if no video track has been selected.
     * @return The rotation value encoded in the video file
     */
    public int getRotation()
    {
        return rotation;
    }

    public long getDurationMs()
    {
        long ms = mp4Reader.getDurationMs();
        // A zero duration from the reader is reported as -1.
        return ms == 0 ? -1 : ms;
    }

    /**
     * Queued frames belong to the old position, so they are discarded before seeking and refilled
     * from the new one.
     */
    public void setPositionMs(long ms)
    {
        synchronized (bufferEvent) {
            videoFrames.clear();
            audioFrames.clear();
            bufferDuration = 0;
            mp4Reader.setPositionMs(ms);
        }
        bufferAvailableFrames();
    }

    /**
     * Reads frames while the buffered video span is below the maximum and prepareFrame returns
     * null. Frames are stored still encoded (DecodeType.NONE). Audio frames never raise the
     * buffered duration, so without video the loop reads audio until prepareFrame returns
     * non-null.
     */
    final void bufferAvailableFrames()
    {
        synchronized (bufferEvent) {
            if (readyToBuffer) {
                while (bufferDuration < maxBufferDuration && mp4Reader.prepareFrame() == null) {
                    VideoFrame mp4Frame = mp4Reader.getFrame(DecodeType.NONE);
                    Frame frame = new Frame();
                    frame.presentationTimeUs = mp4Frame.getPts();
                    // Track 1 is video and 2 is audio, the same numbering used by select and
                    // getNextFrame.
                    frame.track = mp4Frame.getTrack() == VideoTrackType.VIDEO ? 1 : 2;
                    frame.flags = mp4Frame.getFlags();
                    // Frame type: 2 = codec data, 0 = normal frame
                    frame.type = mp4Frame.getType() == VideoFrameType.CODEC ? 2 : 0;
                    byte[] buffer = mp4Frame.getPlane0();
                    frame.buffer = ByteBuffer.wrap(buffer);
                    frame.size = buffer.length;
                    if (mp4Frame.getTrack() == VideoTrackType.VIDEO)
                    {
                        videoFrames.add(frame);
                        updateBufferDuration();
                        bufferEvent.notify();
                    } else {
                        audioFrames.add(frame);
                    }
                }
            }
        }
    }

    /**
     * Span between the first and last queued video timestamps, so frames at 0 and 2000000 µs give
     * 2 s. It is zero with one frame or none.
     */
    private void updateBufferDuration()
    {
        if (videoFrames.size() > 0) {
            Frame begin = videoFrames.get(0);
            Frame end = videoFrames.get(videoFrames.size() - 1);
            bufferDuration = end.presentationTimeUs - begin.presentationTimeUs;
        } else {
            bufferDuration = 0;
        }
    }
}
