/*
 * Plays an MP4 from a local file or a download stream. BufferedVideoReader demuxes it, a SurfaceDecoder
 * decodes the video into VideoPlayerRenderer's GL surface, and a hardware decoder feeds the audio (through
 * the voice filter) to an AudioTrack, all paced by one PlayerThread per play. The listener is called on the
 * UI thread and always ends with onPlaybackComplete or onPlaybackError, also after stop() or release().
 * The constructor flag is passed to the renderer as "clear the surface before playback".
 */
package co.prisator.marcopolo.backend.video;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;

import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.AudioFilterIntf;
import co.prisator.hbmx.AudioSettings;
import co.prisator.hbmx.DownloadStreamIntf;
import co.prisator.hbmx.Hbmx;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.video.codec.CodecFactory;
import co.prisator.marcopolo.backend.video.codec.HardwareCodec;
import co.prisator.marcopolo.backend.video.codec.SurfaceDecoder;
import co.prisator.marcopolo.backend.video.reader.BufferedVideoReader;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MediaCodec, which the decoders build on, exists from API level 16.
 */
@TargetApi(16)
public class VideoPlayer {
    private static final Logger Log = LoggerFactory.getLogger(VideoPlayer.class);
    /**
     * This value and MAX_BUFFER_SECONDS are handed to the reader as its buffer range, in seconds.
     */
    private static final float MIN_BUFFER_SECONDS = 1.0f;
    private static final float MAX_BUFFER_SECONDS = 5.0f;
    /**
     * Frames more than this far behind the clock are dropped. With the clock at 1250, a frame at
     * 1100 (150 ms late) is dropped, while one at 1200 (50 ms late) is rendered.
     */
    private static final long LATE_FRAME_MS = 100;
    /**
     * Audio may be written this far ahead of the clock; the value also sizes the AudioTrack
     * buffer.
     */
    private static final long AUDIO_LEAD_MS = 200;
    /**
     * Poll interval for an idle play loop and for waiting on the UI-thread barriers.
     */
    private static final long IDLE_SLEEP_MS = 5;

    /**
     * Shared by every player and read only when a player creates its AudioTrack, so a change
     * affects only plays whose track does not exist yet.
     */
    private static volatile VoiceFilterProfile _voiceProfile = VoiceFilterProfile.NORMAL;

    public interface VideoPlayerListener {
        void onBufferingComplete(Video video);
        void onStallStateChanged(Video video, boolean stalled);
        void onPlaybackComplete(Video video, boolean playedToEnd);
        void onPlaybackError(Video video, Exception exception);
    }

    private final VideoPlayerRenderer _renderer;
    private final boolean _clearBeforePlayback;
    /**
     * Read by the notifier runnables on the UI thread.
     */
    VideoPlayerListener _listener;
    volatile Video _video;
    /**
     * The player thread sets this before posting the barrier, then polls until it is false again
     * or a stop is requested.
     */
    volatile boolean _timeSyncRequested;
    /** The pending time-sync marker posted to the UI thread; cleared when it has run. */
    volatile Runnable _timeSyncBarrier;
    /**
     * Used the same way after a stall: the thread polls until it is cleared or a stop is
     * requested.
     */
    volatile boolean _threadSyncRequested;
    /**
     * Checked when the AudioTrack is created, so a mute issued before the track exists still
     * applies. Nothing clears it, so it holds for this player's later plays too.
     */
    private volatile boolean _muted;
    private volatile boolean _stopRequested;
    /**
     * Read once, when the player thread opens the reader, and applied only if it is positive.
     */
    private volatile int _seekPositionMs;
    /**
     * Set to the timestamp of the last frame rendered or dropped. seekToPosition also sets it, so
     * getPosition reflects a seek at once.
     */
    private volatile int _positionMs;
    private volatile int _durationMs;
    private volatile int _width;
    private volatile int _height;
    private volatile DownloadStreamIntf _stream;
    /**
     * Volatile because the player thread writes it while mute() reads it from the caller's thread.
     */
    private volatile AudioTrack _audioTrack;
    /**
     * Replaced on every play; stop() and release() reach only the most recent thread.
     */
    private volatile PlayerThread _playerThread;

    public VideoPlayer(VideoPlayerRenderer renderer, boolean clearBeforePlayback) {
        _renderer = renderer;
        _clearBeforePlayback = clearBeforePlayback;
    }

    public static VoiceFilterProfile getVoiceFilter() {
        return _voiceProfile;
    }

    public static void setVoiceFilter(VoiceFilterProfile voiceProfile) {
        _voiceProfile = voiceProfile;
    }

    public void setVideoPlayerListener(VideoPlayerListener listener) {
        _listener = listener;
    }

    public void mute() {
        _muted = true;
        AudioTrack audioTrack = _audioTrack;
        if (audioTrack != null) {
            audioTrack.setStereoVolume(0.0f, 0.0f);
        }
    }

    /**
     * Takes effect only if called before play(), because the thread reads the seek position just
     * after the reader starts.
     */
    public void seekToPosition(int positionMs) {
        _seekPositionMs = positionMs;
        _positionMs = positionMs;
    }

    public void play(Video video, String localPath) {
        start(video, localPath, null);
    }

    public void play(Video video, DownloadStreamIntf stream) {
        start(video, null, stream);
    }

    /**
     * Each call creates and starts a new PlayerThread for this video.
     */
    private void start(Video video, String localPath, DownloadStreamIntf stream) {
        _video = video;
        _stream = stream;
        _playerThread = new PlayerThread(localPath, stream);
        _playerThread.start();
    }

    /**
     * Setting the flag makes each loop and wait exit; interrupting the reader unblocks
     * waitForData. The thread then cleans up and reports completion with playedToEnd false, and
     * errors raised after the stop are not reported.
     */
    public void stop() {
        _stopRequested = true;
        PlayerThread playerThread = _playerThread;
        if (playerThread != null) {
            playerThread.interruptReader();
        }
    }

    /**
     * Also interrupts the thread itself, breaking its sleeps; the InterruptedException path still
     * posts a completion with playedToEnd false.
     */
    public void release() {
        stop();
        PlayerThread playerThread = _playerThread;
        if (playerThread != null) {
            playerThread.interrupt();
        }
    }

    public Video getVideo() {
        return _video;
    }

    public int getPosition() {
        return _positionMs;
    }

    public int getDuration() {
        return _durationMs;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    /**
     * Always false for local-file plays, where no stream is set.
     */
    public boolean waitingOnUpload() {
        DownloadStreamIntf stream = _stream;
        return stream != null && stream.isWaitingOnUpload();
    }

    /**
     * Owns the reader, both decoders, the filter and the AudioTrack for one play. It creates them
     * in run(), drives them from playLoop() and releases them in cleanup(), all on this one
     * thread. _reader is volatile because stop() interrupts it from another thread.
     */
    class PlayerThread extends Thread {
        final VideoPlayer videoPlayer = VideoPlayer.this;
        private final String _path;
        private final DownloadStreamIntf _source;
        private volatile BufferedVideoReader _reader;
        private SurfaceDecoder _videoDecoder;
        private HardwareCodec _audioDecoder;
        private AudioFilterIntf _audioFilter;
        /**
         * Demuxed samples wait here while the decoder has no free input buffer, so none is lost
         * between passes.
         */
        private Frame _videoSample;
        private Frame _audioSample;
        /**
         * Decoded outputs wait here until the clock reaches their timestamp.
         */
        private Frame _videoOutput;
        private Frame _audioOutput;
        /**
         * Set once end of stream has been queued; the matching feed step then does nothing more.
         */
        private boolean _videoInputDone;
        private boolean _audioInputDone;
        private boolean _audioStarted;
        /** Playback clock: at _clockStartMs (elapsed realtime) the position was _clockBaseMs; -1 until the first frame. */
        private long _clockStartMs = -1;
        private long _clockBaseMs;

        PlayerThread(String path, DownloadStreamIntf source) {
            super("VideoPlayer");
            _path = path;
            _source = source;
        }

        void interruptReader() {
            BufferedVideoReader reader = _reader;
            if (reader != null) {
                try {
                    reader.interrupt();
                } catch (NullPointerException e) {
                    // Not opened yet; the thread checks _stopRequested once the open returns.
                }
            }
        }

        @Override
        public void run() {
            Exception error = null;
            boolean playedToEnd = false;
            boolean videoStarted = false;
            try {
                _reader = new BufferedVideoReader();
                _reader.setBufferRange(MIN_BUFFER_SECONDS, MAX_BUFFER_SECONDS);
                if (_source != null) {
                    _reader.openStream(_source);
                } else {
                    _reader.openFile(_path);
                }
                // Track 1 is treated as video (its format gives the width, height and video
                // decoder) and track 2 as audio.
                MediaFormat videoFormat = _reader.select(1);
                MediaFormat audioFormat = _reader.select(2);
                _width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                _height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                _durationMs = (int) _reader.getDurationMs();
                _reader.start();
                if (_seekPositionMs > 0) {
                    _reader.setPositionMs(_seekPositionMs);
                }
                // Blocks until the reader has buffered data; stop() breaks this wait through
                // interruptReader. A stop here skips decoder setup, and the thread goes straight
                // to cleanup and completion.
                _reader.waitForData();
                if (_stopRequested) {
                    return;
                }

                // The cast needs a SurfaceDecoder. Any other type throws ClassCastException and is
                // reported as a playback error.
                _videoDecoder = (SurfaceDecoder) CodecFactory.createPlaybackDecoder(1);
                _videoDecoder.setFormat(videoFormat);
                _videoDecoder.adjust(null, videoFormat, _reader.getRotation());
                _renderer.configureVideoCodecAndStart(_videoDecoder, _clearBeforePlayback);
                // Set only after the renderer has accepted the codec; cleanup() uses it to decide
                // whether the renderer must close the codec.
                videoStarted = true;

                _audioDecoder = CodecFactory.createHardwareDecoder();
                _audioDecoder.setFormat(audioFormat);
                _audioDecoder.configureCodecOption(CodecFactory.getAudioDecoderCodecOption());
                _audioDecoder.start();
                _audioStarted = true;

                // Posted before the time-sync barrier, and the play loop starts only after that
                // barrier has cleared the flag, or after a stop.
                post(new VideoPlayerBufferingNotifier(this));
                _timeSyncBarrier = new VideoPlayerTimeSyncBarrier(this);
                _timeSyncRequested = true;
                post(_timeSyncBarrier);
                while (_timeSyncRequested && !_stopRequested) {
                    Thread.sleep(IDLE_SLEEP_MS);
                }

                playedToEnd = playLoop();
            } catch (InterruptedException e) {
                Log.debug("Player interrupted");
            } catch (Exception e) {
                if (!_stopRequested) {
                    error = e;
                }
            } finally {
                try {
                    // A cleanup failure is only logged, so the final notification is always
                    // posted, after the resources are released.
                    cleanup(videoStarted);
                } catch (RuntimeException e) {
                    Log.warn("Player cleanup failed", e);
                }
                post(error != null ? new VideoPlayerErrorNotifier(this, error) : new VideoPlayerCompletionNotifier(this, playedToEnd));
            }
        }

        private boolean playLoop() throws InterruptedException {
            while (!_stopRequested) {
                // The non-short-circuit | runs all four steps on every pass even when an earlier
                // one was busy; busy means at least one step made progress.
                boolean busy = feedVideo() | feedAudio() | renderVideo() | playAudio();
                // Playback has ended when both inputs have queued end of stream, both decoders
                // report flushed and no decoded output is still pending.
                if (_videoInputDone && _videoDecoder.flushed() && _videoOutput == null &&
                    _audioInputDone && _audioDecoder.flushed() && _audioOutput == null) {
                    return true;
                }
                // Only starved video input counts as a stall: no pending sample, input not
                // finished and the track not at EOF. A shortage of audio only leads to idling.
                if (_videoSample == null && !_videoInputDone && !_reader.isTrackEOF(1)) {
                    stall();
                } else if (!busy) {
                    Thread.sleep(IDLE_SLEEP_MS);
                }
            }
            return false;
        }

        /**
         * Returns true when it queued a sample or the end-of-stream marker. A null sample at track
         * EOF sends end of stream exactly once.
         */
        private boolean feedVideo() {
            if (_videoInputDone) {
                return false;
            }
            if (_videoSample == null) {
                _videoSample = _reader.getNextFrame(1);
            }
            if (_videoSample == null && !_reader.isTrackEOF(1)) {
                return false;
            }
            ByteBuffer input = _videoDecoder.getNextInputBuffer(null);
            if (input == null) {
                return false;
            }
            if (_videoSample == null) {
                _videoDecoder.reportEndOfStream();
                _videoInputDone = true;
            } else {
                queue(_videoDecoder, input, _videoSample);
                _videoSample = null;
            }
            return true;
        }

        /**
         * Mirrors feedVideo for track 2 and the audio decoder.
         */
        private boolean feedAudio() {
            if (_audioInputDone) {
                return false;
            }
            if (_audioSample == null) {
                _audioSample = _reader.getNextFrame(2);
            }
            if (_audioSample == null && !_reader.isTrackEOF(2)) {
                return false;
            }
            ByteBuffer input = _audioDecoder.getNextInputBuffer(null);
            if (input == null) {
                return false;
            }
            if (_audioSample == null) {
                _audioDecoder.reportEndOfStream();
                _audioInputDone = true;
            } else {
                queue(_audioDecoder, input, _audioSample);
                _audioSample = null;
            }
            return true;
        }

        private void queue(HardwareCodec codec, ByteBuffer input, Frame sample) {
            // Rewinding copies the whole sample from its start whatever was read before. The codec
            // is told sample.size bytes, and an input buffer too small throws, which ends the play
            // with an error.
            sample.buffer.rewind();
            input.put(sample.buffer);
            // Frame type 2 is codec data.
            codec.queueSample(sample.size, sample.presentationTimeUs, sample.type == 2 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);
        }

        /**
         * The first decoded frame starts the clock with its own timestamp. A frame ahead of the
         * clock stays pending, and a returned false means nothing was rendered or dropped.
         */
        private boolean renderVideo() throws InterruptedException {
            if (_videoOutput == null) {
                _videoOutput = _videoDecoder.getNextOutputBuffer();
                if (_videoOutput == null) {
                    return false;
                }
            }
            long ptsMs = _videoOutput.presentationTimeUs / 1000;
            if (_clockStartMs < 0) {
                _clockStartMs = SystemClock.elapsedRealtime();
                _clockBaseMs = ptsMs;
            }
            long now = clock();
            if (ptsMs > now) {
                return false;
            }
            if (now - ptsMs > LATE_FRAME_MS) {
                // Too late to show: release without rendering.
                _videoOutput.flags |= 1;
                _videoDecoder.releaseOutputBuffer(_videoOutput);
            } else {
                _renderer.renderFrame(_videoOutput);
            }
            // Updated for dropped frames too, so the position follows the clock even when frames
            // are skipped.
            _positionMs = (int) ptsMs;
            _videoOutput = null;
            return true;
        }

        /**
         * No audio is written until the first video frame has started the clock. After that,
         * output is written once its timestamp is at most clock + 200 ms, e.g. at clock 1000 a
         * chunk at 1150 is written and one at 1250 waits.
         */
        private boolean playAudio() throws InterruptedException {
            if (_audioOutput == null) {
                _audioOutput = _audioDecoder.getNextOutputBuffer();
                if (_audioOutput == null) {
                    return false;
                }
            }
            if (_clockStartMs < 0 || _audioOutput.presentationTimeUs / 1000 > clock() + AUDIO_LEAD_MS) {
                return false;
            }
            // The PCM is copied out before the buffer goes back to the decoder.
            byte[] pcm = new byte[_audioOutput.buffer.remaining()];
            _audioOutput.buffer.get(pcm);
            _audioDecoder.releaseOutputBuffer();
            _audioOutput = null;
            // The track is created from the decoder's format at the first output to be written.
            if (_audioTrack == null) {
                createAudioTrack(_audioDecoder.getFormat());
            }
            if (_audioFilter != null) {
                pcm = _audioFilter.filter(pcm);
            }
            // A filter may return null or an empty array, in which case nothing is written.
            if (pcm != null && pcm.length > 0) {
                _audioTrack.write(pcm, 0, pcm.length);
            }
            return true;
        }

        private void createAudioTrack(MediaFormat format) {
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Any channel count other than 1 is played as stereo.
            int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // Room for twice the audio lead, so writes ahead of the clock do not block.
            int size = Math.max(minSize, (int) (sampleRate * channels * 2 * AUDIO_LEAD_MS * 2 / 1000));
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            if (_muted) {
                audioTrack.setStereoVolume(0.0f, 0.0f);
            }
            VoiceFilterProfile profile = _voiceProfile;
            // The voice filter exists only for a profile with an effect; otherwise playAudio
            // writes decoded PCM unchanged.
            if (profile.getEffect() != AudioEffect.NONE) {
                _audioFilter = Hbmx.audioFilter(new AudioSettings(sampleRate, 0, channels, false));
                _audioFilter.configure(profile.getEffect());
            }
            audioTrack.play();
            _audioTrack = audioTrack;
        }

        private long clock() {
            // E.g. a clock started at realtime 10000 with base 0 reads 750 at realtime 10750.
            return _clockBaseMs + SystemClock.elapsedRealtime() - _clockStartMs;
        }

        /**
         * Pauses the audio, waits for the reader, then waits for the thread-sync barrier before
         * resuming. Moving the clock start by the stall length makes the clock continue from where
         * it stopped: a 3000 ms stall moves _clockStartMs 3000 later. Before the first frame there
         * is no clock to move.
         */
        private void stall() throws InterruptedException {
            if (_stopRequested) {
                return;
            }
            long stallStart = SystemClock.elapsedRealtime();
            post(new VideoPlayerStallStartNotifier(this));
            if (_audioTrack != null) {
                _audioTrack.pause();
            }
            _reader.waitForData();
            post(new VideoPlayerStallEndNotifier(this));
            _threadSyncRequested = true;
            post(new VideoPlayerThreadSyncBarrier(this));
            while (_threadSyncRequested && !_stopRequested) {
                Thread.sleep(IDLE_SLEEP_MS);
            }
            if (_audioTrack != null) {
                _audioTrack.play();
            }
            if (_clockStartMs >= 0) {
                _clockStartMs += SystemClock.elapsedRealtime() - stallStart;
            }
        }

        /**
         * The renderer closes the codec before the video decoder is stopped. The audio decoder is
         * stopped only if it was started but is always cleaned up. _audioTrack is nulled before
         * the track is released, so later mute() calls find no track. For a streamed play, the
         * reader's progress callback is removed before the reader is closed.
         */
        private void cleanup(boolean videoStarted) {
            if (_videoDecoder != null) {
                if (videoStarted) {
                    _renderer.closeCodec();
                    _videoDecoder.stop();
                    _videoDecoder.cleanup();
                } else {
                    Log.warn("Video decoder not started; left to the renderer");
                }
            }
            if (_audioDecoder != null) {
                if (_audioStarted) {
                    _audioDecoder.stop();
                }
                _audioDecoder.cleanup();
            }
            if (_audioFilter != null) {
                _audioFilter.flush();
            }
            AudioTrack audioTrack = _audioTrack;
            _audioTrack = null;
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
            if (_reader != null) {
                if (_source != null) {
                    _source.removeProgressCallback(_reader);
                }
                try {
                    _reader.close();
                } catch (RuntimeException e) {
                    Log.warn("Closing reader failed", e);
                }
            }
        }

        /**
         * Every notification goes through here, so listeners always run on the UI thread.
         */
        private void post(Runnable runnable) {
            ActivityUtils.runOnUiThread(runnable);
        }
    }
}
