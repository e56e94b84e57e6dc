/*
 * Records an MP4 file from camera video and microphone audio, with subclasses supplying the camera
 * setup and the per-frame video encoding. init builds the audio and video formats, the encoders
 * and two unstarted threads. start opens the output file and MP4 writer, starts audio capture and
 * launches both threads, which encode and hand samples to the shared writer while _recording is
 * true. stop clears that flag, interrupts both threads and waits until each has counted itself in
 * _tracksComplete; whichever thread finishes second finalizes the file. A single static
 * FileObserver on the files directory routes close and modify events to per-file watchers, which
 * here mark the Video as no longer being written once the file is closed after recording has
 * stopped.
 */
package co.prisator.marcopolo.backend.video;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Build;
import android.os.FileObserver;

import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.AudioFilterIntf;
import co.prisator.hbmx.AudioSettings;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.Mp4WriterIntf;
import co.prisator.hbmx.VideoSettings;
import co.prisator.hbmx.VideoTrackType;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.FileCacheWatcher;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.backend.video.audio.AudioRecorder;
import co.prisator.marcopolo.backend.video.audio.DefaultAudioRecorder;
import co.prisator.marcopolo.backend.video.codec.Codec;
import co.prisator.marcopolo.backend.video.codec.CodecFactory;
import co.prisator.marcopolo.backend.video.codec.CodecOption;
import co.prisator.marcopolo.backend.video.writer.AacParser;
import co.prisator.marcopolo.frontend.camera.CameraManager;
import co.prisator.marcopolo.frontend.camera.CameraPreviewRenderer;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses implement the camera preparation, video encoder creation and frame encoding hooks;
 * the threading and the writer lifecycle live here.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class VideoRecorder implements FileCacheWatcher
{
    private static final Logger Log = LoggerFactory.getLogger(VideoRecorder.class);

    /**
     * Static and volatile, so one voice filter choice is shared by every recorder and can be
     * changed from any thread while an audio thread runs; recordAudio picks up a change on its
     * next loop pass.
     */
    protected static volatile VoiceFilterProfile _voiceProfile = VoiceFilterProfile.NORMAL;

    /**
     * Maps a file path relative to _filesDir to its watcher; the shared directory observer looks
     * up each event's path here, and setFileWriteEventHandler allows at most one watcher per path.
     */
    protected static final Map<String, FileCacheWatcher> _cacheDirectoryWatchers = Collections.synchronizedMap(new HashMap<String, FileCacheWatcher>());

    public interface VideoRecorderListener
    {
        public void onRecordingError(Video video, Exception ex);
    }

    protected CodecOption _audioOption;
    protected CodecOption _videoOption;
    protected volatile File _outputFile;
    protected volatile boolean _recording;
    protected volatile boolean _started;
    protected volatile boolean _usedVoiceEffect;
    protected volatile long _startTime;    // in microseconds
    protected volatile long _duration;
    protected volatile Video _video;
    protected volatile int _gifFrameRate;
    protected volatile long _gifMaxDurationMs;
    protected volatile int _gifSpeedup;
    protected volatile int _frameCount;      // The number of frames que'd up
	/**
	 * Read by isReadyForFrame together with _frameCount; both are reset to zero by each start.
	 */
	protected volatile long _lastPts;      // in microseconds
	protected volatile int _videoFPS;
    protected volatile boolean _configuredForFrontCamera;
    protected volatile AudioRecorder _audioRecorder;
    protected volatile Codec _audioEncoder;
    protected volatile Codec _videoEncoder;
    protected volatile AudioFilterIntf _audioFilter;
    protected int _codecColorFormat;
    protected volatile Mp4WriterIntf _writer;
    protected final VideoQualityProfile _profile;
    protected boolean _hardwareEncodingSupported;
    protected volatile boolean _gifMode;
    protected volatile boolean _gifLooped;
    protected volatile CameraPreviewRenderer _previewRenderer;
    /**
     * Counts finished encoder threads under this object's monitor; the thread that raises it to 2
     * calls finishWriting, and stop waits for that value.
     */
    protected volatile int _tracksComplete;

	protected Thread _audioEncoderThread;
	protected Thread _videoEncoderThread;

    protected VideoRecorderListener _listener;
    protected final File _filesDir;
    protected MediaFormat _videoFormat;
    protected MediaFormat _audioFormat;
    protected static FileObserver _cacheDirectoryObserver;
    /**
     * stop notifies this lock so that a video encoding thread blocked on it can see that
     * _recording is false and exit.
     */
    protected final Object _pendingFrameLock = new Object();

    /**
     * Reads the quality profile and starts the shared directory observer, which also creates the
     * files directory before start makes the output file in it.
     */
    protected VideoRecorder(File filesDir)
    {
        _filesDir = filesDir;
        _profile = ModelLibrary.getInstance().getVideoQualityProfile();
        _audioRecorder = new DefaultAudioRecorder();
        initializeFileWriteObserver();
    }

    public Video getVideo() {
        return _video;
    }
    
	public void setVideoRecorderListener(VideoRecorderListener listener)
	{
		_listener = listener;
	}
	
	public boolean didUseVoiceEffect()
	{
	    return _usedVoiceEffect;
	}

    public static VoiceFilterProfile getVoiceFilter()
    {
        return _voiceProfile;
    }

    public static void setVoiceFilter(VoiceFilterProfile voiceProfile)
    {
        _voiceProfile = voiceProfile;
    }

    /**
     * Call before init, because init builds the voice filter only when GIF mode is off; start and
     * the encoder threads then use these values for frame pacing, frame skipping and the audio
     * length.
     */
    public void enableGifMode(int speedup, int fps, long maxDurationMs, boolean loop) {
        _gifMode = true;
        _gifSpeedup = speedup;
        _gifFrameRate = fps;
        _gifMaxDurationMs = maxDurationMs;
        _gifLooped = loop;
    }

    /**
     * Order matters: prepareForCamera runs first, the audio format exists before the voice filter
     * is built from it, and the video format needs the codec option's color format. Both threads
     * are created but not started; start launches them. If the option is null, the color format
     * keeps its current value, zero on first use.
     */
    public void init()
    {
        prepareForCamera();
    	_audioFormat = CodecFactory.buildAudioFormat(_profile);
        configureVoiceEffectFilter(_audioFormat);
        Log.trace("init audio format - sample rate: " + _profile.getAudioSampleRate() + " bitrate: " + _profile.getAudioBitRate());
        _audioEncoder = CodecFactory.createHardwareEncoder();
        _audioEncoder.setFormat(_audioFormat);
        _audioOption = CodecFactory.getAudioEncoderCodecOption();
        _audioEncoder.configureCodecOption(_audioOption);
        // The audio thread compares the static setting against this captured profile to detect
        // later changes.
        final VoiceFilterProfile profile = _voiceProfile; // Just capturing an immutable voice filter at start
        _audioEncoderThread = new Thread(new Runnable(){
        	@Override
			public void run() {
                recordAudio(profile);
			}}, "AudioEncoder");
        _audioEncoderThread.setPriority(Thread.MAX_PRIORITY);

        _videoFPS = CameraManager.getInstance().getVideoFPS();
        _videoOption = CodecFactory.getVideoEncoderCodecOption();
        if (_videoOption != null)
        {
        	_codecColorFormat = _videoOption.getColorFormat();
        }
	        
        _videoFormat = CodecFactory.buildVideoFormat(_profile, _codecColorFormat);
        Log.trace("init video format - width: " + _profile.getVideoWidth() + " height: " + _profile.getVideoHeight() + " fps: " + _videoFPS + " bitrate: " + _profile.getVideoBitRate() + " color format: " + _codecColorFormat);
        // Set before createVideoEncoder is called, and lowered below if configuring the encoder
        // fails.
        _hardwareEncodingSupported = CodecFactory.isHardwareVideoEncodingSupported() && !MainApplication.getInstance().getFlow().forceSoftwareEncoder();
        _videoEncoder = createVideoEncoder();
        _videoEncoder.setFormat(_videoFormat);
        try 
        {
        	_videoEncoder.configureCodecOption(_videoOption);
        } 
        catch (IllegalArgumentException e)
        {
        	// On this failure with hardware enabled, the encoder is rebuilt with the flag off and
        	// configured again, and a second failure propagates; with hardware already off, the
        	// error is only logged.
        	Log.warn("Failed to configure hardware video encoder, trying software", e);
        	if (_hardwareEncodingSupported) {
        		_hardwareEncodingSupported = false;
                _videoEncoder = createVideoEncoder();
                _videoEncoder.setFormat(_videoFormat);
                _videoEncoder.configureCodecOption(_videoOption);
            }
        }

        _videoEncoderThread = new Thread(new Runnable(){
        	@Override
			public void run() {
                recordVideo();
			}}, "VideoEncoder");
        _videoEncoderThread.setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * Must follow init, since it uses the formats, encoders and threads built there. Throws
     * IllegalArgumentException from setFileWriteEventHandler if another watcher already holds this
     * output path.
     */
    public synchronized void start(final Video video, CameraPreviewRenderer previewRenderer) throws Exception 
    {
        _video = video;
        _previewRenderer = previewRenderer;
        
        long startMs = System.currentTimeMillis();
        // The output name comes from the video key plus the .mp4 extension; an existing file with
        // that name is deleted so the recording starts from an empty file.
        _outputFile = new File(_filesDir, FileUtils.getFilenameFromKey(video.getKey() + ".mp4"));
        if (_outputFile.exists())
        {
        	_outputFile.delete();
        }
        _outputFile.createNewFile();
        video.setLocalPath(_outputFile.getAbsolutePath());

        // Obtain preview and rotation params shortly before using
        final CameraManager camMgr = CameraManager.getInstance();
          
        // Set up mpeg4 writer
        VideoSettings videoSettings = Hbmx.videoSettingsForFormat(_videoFormat, camMgr.getRotation());
        // The ADTS flag is set on the audio format before the writer's audio settings are derived
        // from it.
        _audioFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        AudioSettings audioSettings = Hbmx.audioSettingsForFormat(_audioFormat);
        boolean isKik = MainApplication.getInstance().getFlow().isVideoKik();
        _writer = Hbmx.mp4Writer(_outputFile.getAbsolutePath(), isKik, videoSettings,  audioSettings, _gifLooped);
        _writer.prepareForWriting();
        // The writer receives both encoders' codec data before any sample arrives.
        _writer.setAvcc(_videoEncoder.getCodecData());
        _writer.setEsds(_audioEncoder.getCodecData());
        // Registers this recorder as the watcher for the output file, so writes to it reach
        // onEvent through the shared directory observer.
        setFileWriteEventHandler(_outputFile, this);

        _video.setWriteInProgress(true);
        _frameCount = 0;
        _lastPts = 0;
        Log.trace("starting audio format - sample rate: " + _profile.getAudioSampleRate() + " bitrate: " + _profile.getAudioBitRate());
        
        // Remember which camera the recording was configured for
        _configuredForFrontCamera = camMgr.isFrontCameraOpen();

        _audioRecorder.initialize(_profile.getAudioSampleRate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        _audioRecorder.startRecording();
        _audioEncoder.start();
        // Start time in microseconds from the monotonic clock; stop subtracts it to get the
        // duration.
        _startTime = System.nanoTime() / 1000;
        // Both flags are set before the threads start, since each encoder loop runs only while
        // _recording is true.
        _started = true;
        _recording = true;
        Log.info(_video.getID() + " Audio encoder - " + _audioEncoder.getName());
        Log.info(_video.getID() + " Video encoder - " + _videoEncoder.getName());
        _audioEncoderThread.start();
        _videoEncoderThread.start();
        Log.debug(_video.getID() + " recording started - " + (System.currentTimeMillis()-startMs));
    }

    /**
     * Returns false and does nothing if no recording is in progress. Otherwise it blocks until
     * both encoder threads have finished and the file is finalized, then stores the duration on
     * the Video.
     */
    public synchronized boolean stop() throws InterruptedException 
    {
        boolean result = false;
        if (_recording)
        {
            Log.debug(_video.getID() + " stop");

            _recording = false;	// Tell the frame delivery DONT send more

            //  Stop video encoding thread
            if(_videoEncoderThread != null) 
            {
                // Interrupting wakes the thread if it is blocked, and the reference is dropped so
                // this recorder no longer touches it.
                _videoEncoderThread.interrupt();
                _videoEncoderThread = null;
                
                // Wake up the video thread if it is waiting for a frame
                synchronized (_pendingFrameLock){
                    // notify requires holding the lock, which is why it is taken here.
                    _pendingFrameLock.notify();
                }
            }

            //  Stop audio encoding thread
            if(_audioEncoderThread != null)
            {
            	_audioEncoderThread.interrupt();
            	_audioEncoderThread = null;
            }

            //  Wait for both encoder threads to drain; the last one to end finishes writing the mp4 file
            while (_tracksComplete < 2)
            {
                // wait releases this monitor, which the encoder threads' finally blocks need in
                // order to increment _tracksComplete and call notifyAll; sleeping while holding it
                // would block them.
                wait();
            }
            
            //  Null out preview capture callback
            CameraManager.getInstance().setPreviewCallback(null);

            // Example: a start time of 1,000,000 us and a stop at 6,250,000 us give 5,250,000 us,
            // which divided by 1000 is 5250 ms.
            _duration = ((System.nanoTime() / 1000) - _startTime ) / 1000;	// duration is in millliseconds
            _video.setDurationMs(_duration);
            _video.updateAsynchronous();
            Log.debug(_video.getID() + " stop complete");
            result = true;
        }
        return result;
    }

    /**
     * While recording, it delegates to stop, after which the encoder threads have released their
     * own encoders and recorder. If the recorder was never started, it frees the audio recorder
     * and both encoders made by the constructor and init. After a completed recording it does
     * nothing further.
     */
    public synchronized void release() throws InterruptedException
    {
        if (_recording)
        {
            stop();
        }
        else if (!_started)
        {
            if (_audioRecorder != null)
            {
                _audioRecorder.release();
                _audioRecorder = null;
            }

            if (_audioEncoder != null)
            {
                _audioEncoder.cleanup();
                _audioEncoder = null;
            }

            if (_videoEncoder != null)
            {
                _videoEncoder.cleanup();
                _videoEncoder = null;
            }
        }
    }

	/**
	 * Runs on the observer's thread for this output file's events. Every event is forwarded to the
	 * Video as a write notification; a close that arrives after stop has cleared _recording marks
	 * the write finished and unregisters the watcher. Any exception is reported to the listener on
	 * the UI thread.
	 */
	@Override
    public synchronized void onEvent(int event, final String path) 
	{
		try
		{
			// The observer reports paths relative to the watched directory, so they are matched
			// against the end of the absolute output path.
			if (_outputFile.getAbsolutePath().endsWith(path))
	        {
				_video.notifyFileWrite();
			    if (event == FileObserver.CLOSE_WRITE && !_recording)
			    {
					_video.setWriteInProgress(false);
					setFileWriteEventHandler(_outputFile, null);
					Log.debug(_video.getID() + " Stop watching video file - recording complete");
			    }
	        } 
	        else
	        {
	        	Log.warn(_video.getID() + " File watcher event for file not being watched");
	        }
		} 
		catch (final Exception e)
		{
		    if (_listener != null)
		    {
		        ActivityUtils.runOnUiThread(new Runnable()
		        {
	                @Override
	                public void run()
	                {
	                    _listener.onRecordingError(_video, e);
	                }
		        });
		    }
		}
    }

    public abstract void prepareForCamera();

    protected abstract Codec createVideoEncoder();

    protected abstract boolean encodeFrame() throws InterruptedException;

    protected abstract void preEncoderLoop();

    protected abstract void postEncoderLoop();

    /**
     * Skipped in GIF mode and for a profile with no effect, leaving _audioFilter null so
     * recordAudio passes samples through unchanged. Otherwise any existing filter is flushed and
     * replaced by a new one built for the given format.
     */
    protected void configureVoiceEffectFilter(MediaFormat format) {
        if (!_gifMode && _voiceProfile.getEffect() != AudioEffect.NONE) {
            if (_audioFilter != null) {
                _audioFilter.flush();
            }

            _audioFilter = Hbmx.audioFilter(Hbmx.audioSettingsForFormat(format));
            _audioFilter.configure(_voiceProfile.getEffect());
        } else {
            _audioFilter = null;
        }
    }

    /**
     * The observer is static, so it is created only once across all recorders, but each
     * constructor calls startWatching. It watches only close-after-write and modify events.
     */
    protected void initializeFileWriteObserver() {
        final File watchDir = _filesDir;
        watchDir.mkdir();
        if (_cacheDirectoryObserver == null) {
            _cacheDirectoryObserver = new FileObserver(watchDir.getPath(), FileObserver.CLOSE_WRITE | FileObserver.MODIFY) {
                public void onEvent(int event, String path) {
                    // Masking drops flag bits outside ALL_EVENTS so checks such as the CLOSE_WRITE
                    // comparison in onEvent see only the event type.
                    event = event & FileObserver.ALL_EVENTS;  // Keep only the event type bits

                    // Events with a null path, or for a path with no registered watcher, are
                    // ignored.
                    if (path != null) {
                        FileCacheWatcher watcher = null;
                        synchronized(_cacheDirectoryWatchers){
                            watcher = _cacheDirectoryWatchers.get(path);
                        }
                        if (watcher != null) {
                            watcher.onEvent(event, path);
                        }
                    }
                }
            };
        }
        _cacheDirectoryObserver.startWatching();
    }

    /**
     * A null handler unregisters the path; a non-null handler is added only if the path has none
     * yet, otherwise IllegalArgumentException is thrown.
     */
    protected void setFileWriteEventHandler(File source, FileCacheWatcher handler) throws IllegalArgumentException {
        String relativeCachePath = getRelativeCachePath(source);

        synchronized(_cacheDirectoryWatchers) {
            if (handler == null) {
                _cacheDirectoryWatchers.remove(relativeCachePath);
            } else {
                if (_cacheDirectoryWatchers.containsKey(relativeCachePath)) {
                    if (handler != null) {
                        throw new IllegalArgumentException("Inserting handler for a path that already has one.");
                    }
                } else {
                    _cacheDirectoryWatchers.put(relativeCachePath, handler);
                }
            }
        }
    }

    /**
     * Example: with _filesDir at /a/files, /a/files/v.mp4 yields v.mp4, the extra one character
     * skipping the separator. A file outside the directory yields null.
     */
    protected String getRelativeCachePath(File filePath) {
        if (!filePath.getAbsolutePath().startsWith(_filesDir.getAbsolutePath())) {
            return null;
        }

        return filePath.getAbsolutePath().substring(_filesDir.getAbsolutePath().length() + 1);
    }

    /**
     * Accepts a frame only if its time is past the start of the slot before the current frame
     * count and at least half a frame after the last accepted frame. At 30 fps the frame duration
     * is about 33333 us, so with _frameCount 3 the time must exceed 66666 us and also _lastPts
     * plus 16666 us.
     */
    protected boolean isReadyForFrame(long presentationTimeUs) {
        long frameDurationUs = (long)((1.0f / (_gifMode ? (float)_gifFrameRate : _videoFPS)) * 1000 * 1000);
        return presentationTimeUs > _frameCount*frameDurationUs -frameDurationUs && presentationTimeUs > _lastPts + frameDurationUs/2;
    }

    /**
     * In GIF mode it keeps only every _gifSpeedup-th frame; with a speedup of 3, frames 0, 3 and 6
     * pass. Outside GIF mode every frame passes.
     */
    protected boolean shouldIncludeFrame(int frameCount) {
        return !_gifMode || frameCount % _gifSpeedup == 0;
    }

    /**
     * Runs on the video encoder thread. encodeFrame returning false ends the loop early; otherwise
     * the loop runs until stop clears _recording.
     */
    final void recordVideo()
    {
        try {
            preEncoderLoop();
            _videoEncoder.start();
            while(_recording) {
                boolean reportedEndOfStream = !encodeFrame();    //  Manage the back-end encoding and write to disk
                if (reportedEndOfStream) {
                    break;
                }
            }

            postEncoderLoop();

            // Tell the encoders that we're done so we can try to flush the pipeline
            boolean reportedEndOfStream = false;
            // The end-of-stream signal is sent once, on the first input buffer the encoder offers,
            // and output keeps being drained until the encoder reports it has flushed.
            while (!_videoEncoder.flushed()) {
                if (!reportedEndOfStream) {
                    ByteBuffer inputBuffer = _videoEncoder.getNextInputBuffer(null);
                    if (inputBuffer != null) {
                        _videoEncoder.reportEndOfStream();
                        reportedEndOfStream = true;
                    }
                }

                //  Get encoded data from the hardware encoder, if available
                Frame encodedFrame = _videoEncoder.getNextOutputBuffer();
                if (encodedFrame != null) {
					//  Convert the ByteBuffer to byte[] for transmission
					byte[] encodedFrameBytes = new byte[encodedFrame.buffer.remaining()];
					encodedFrame.buffer.get(encodedFrameBytes);
					boolean keyFrame = encodedFrame.type == 1;    // key frame flag
                    // Video samples are written with their encoder timestamps; a writer error
                    // becomes an exception that is reported to the listener.
                    co.prisator.hbmx.Error error = _writer.processEncodedData(encodedFrameBytes, encodedFrame.presentationTimeUs, VideoTrackType.VIDEO, keyFrame);
                    if (error != null) {
                        throw new IllegalStateException(error.getMessage());
                    }
					_videoEncoder.releaseOutputBuffer();
                }
            }
        } catch (final InterruptedException e) {
        	// Interruption from stop is expected and only logged; other failures go to the
        	// listener on the UI thread.
        	Log.warn("InterruptedException in recordVideo()", e);
        } catch (final Exception e) {
            if (_listener != null) {
                ActivityUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _listener.onRecordingError(_video, e);
                    }
                });
            }
        } finally {
            // Under this monitor the encoder is released and the track counted; if audio has
            // already finished, this thread finalizes the file, and notifyAll wakes stop.
            synchronized (this) {
                if (_videoEncoder != null) {
                    _videoEncoder.stop();
                    _videoEncoder.cleanup();
                    _videoEncoder = null;
                }
                if (++_tracksComplete == 2) {
                    _writer.finishWriting();
                }
                notifyAll();
            }
            Log.info(_video.getID() + " video encoding complete");
        }
    }

    /**
     * Runs on the audio encoder thread. Each pass reads one 2048-byte block of mono 16-bit PCM,
     * which is 1024 samples, optionally filters it, queues it with a computed timestamp, and then
     * writes any encoded AAC frame that is ready.
     */
    final void recordAudio(VoiceFilterProfile voiceFilter)
    {
        try
        {
            //  Record the sample size and duration of an audio sample (1024 samples)
            final int audioSampleRate = _profile.getAudioSampleRate();
            MediaFormat filteredFormat = CodecFactory.buildAudioFormat(_profile);
            long numAudioSamples = 1024;
            // Timestamps step by the duration of 1024 samples; at 44100 Hz that is 1024 * 1000000
            // / 44100 = 23219 us after integer division.
            long audioSampleDurationUs = numAudioSamples * 1000000 / audioSampleRate;
            long numDuplicateFrames = 0;
            long durationFrameCount = 0;
            // Outside GIF mode this is the number of leading blocks replaced by silence: at 44100
            // Hz, 44100 / 1024 = 43, times 100 / 1000 gives 4 blocks. In GIF mode it is the block
            // count for the maximum duration divided by the speedup, for example 3000 ms at
            // speedup 2 gives 43 * 3000 / 2 / 1000 = 64.
            if (_gifMode)
            {
                durationFrameCount = audioSampleRate/numAudioSamples * _gifMaxDurationMs/_gifSpeedup / 1000;
            }
            else
            {
                durationFrameCount = audioSampleRate/numAudioSamples * 100 / 1000; // Pad the start with 100 ms of silence
            }
            byte[] emptyAudioFrame = new byte[2048];        //  An empty rep for duplicate or filler audio frames
            boolean limitReached = false;                 //  Set to true once we've reached the audio sample limit for our max video duration
            long timeUs      = 0;               //  presentation time in microseconds
            ByteBuffer inputBuffer = null;
            long previousAudioSampleTime = -1;
            VoiceFilterProfile currentVoiceFilter = voiceFilter;
            boolean firstAudio = true;
            boolean hasAdtsHeader = false;
            _usedVoiceEffect = _audioFilter != null;    // The effect captured at init is already applied

            //  While we're recording video
            while(_recording && !limitReached) 
            {
                // A change to the static profile rebuilds the filter on a freshly built audio
                // format; switching to any profile other than NORMAL marks the recording as having
                // used an effect.
                if (currentVoiceFilter != _voiceProfile) {
                    configureVoiceEffectFilter(filteredFormat);
                    currentVoiceFilter = _voiceProfile;
                    if (currentVoiceFilter != VoiceFilterProfile.NORMAL) {
                        _usedVoiceEffect = true;
                    }
                }

                if (inputBuffer == null) {
                    // Only fetch a new input buffer once the previous one has been queued
                    inputBuffer = _audioEncoder.getNextInputBuffer(null);
                }

                if (inputBuffer != null) {
                    //  Read raw audio data from recorder into input buffer
                    final int bytesRead = _audioRecorder.read(inputBuffer, 2048);
                    
                    //  If sample limit not reached, update sample count
                    if (durationFrameCount > numDuplicateFrames)
                    {
                        // The bytes just read are overwritten with zeros for the first
                        // durationFrameCount blocks. In GIF mode, the first block past that count
                        // sets limitReached, so the loop ends after that block is queued.
                        inputBuffer.limit(2048);
                        inputBuffer.put(emptyAudioFrame);
                        inputBuffer.rewind();
                        numDuplicateFrames++;
                    }
                    else
                    {
                        //  Otherwise, indicate limit reached
                        limitReached = _gifMode;
                    }

                    //  Limit the buffer to the bytes actually read
                    inputBuffer.limit(bytesRead);

                    // Now encode
                    byte[] sampleData = new byte[inputBuffer.remaining()];
                    inputBuffer.get(sampleData);
                    inputBuffer.rewind();
                    // If the filter returns null, the block is not queued, the buffer is kept for
                    // the next pass and the timestamp does not advance.
                    if (_audioFilter != null) {
                        sampleData = _audioFilter.filter(sampleData);
                    }

                    if (sampleData != null) {
                        inputBuffer.limit(sampleData.length);
                        inputBuffer.put(sampleData);
                        // Timestamps come from the count of queued blocks, not from the wall
                        // clock.
                        _audioEncoder.queueSample(inputBuffer.limit(), timeUs, 0);
                        inputBuffer = null;
                        timeUs += audioSampleDurationUs;
                    }
                }

                // Output is polled on every pass, whether or not input was queued in it.
                Frame encodedFrame = _audioEncoder.getNextOutputBuffer();
                if (encodedFrame != null) {
                    // Skip codec config buffers (flag 2) and out-of-order samples
                    if((encodedFrame.type != 2) && (encodedFrame.presentationTimeUs > previousAudioSampleTime))  {
                        // do the audio sample
                        if (firstAudio) {
                            // Whether the encoder already emits ADTS headers is decided from the
                            // first written frame and applied to every later one; without them, a
                            // header is built from the frame and filteredFormat and prepended.
                            hasAdtsHeader = AacParser.hasAdtsHeader(encodedFrame);
                            firstAudio = false;
                        }

                        ByteArrayOutputStream audioSampleStream = new ByteArrayOutputStream();
                        if (!hasAdtsHeader) {
                            final byte[] adtsHeader = AacParser.adtsHeaderForFrame(encodedFrame, filteredFormat);
                            audioSampleStream.write(adtsHeader, 0, adtsHeader.length);
                        }

                        ByteBuffer frame = encodedFrame.buffer;
                        byte[] frameBytes = new byte[frame.remaining()];
                        encodedFrame.buffer.get(frameBytes);
                        audioSampleStream.write(frameBytes, 0, frameBytes.length);
                        
                        final byte[] writeBytes = audioSampleStream.toByteArray();

                        //  Record the audio time
                        previousAudioSampleTime = encodedFrame.presentationTimeUs;
                        
                        //  Write the sample to disk
                        co.prisator.hbmx.Error error = _writer.processEncodedData(writeBytes, encodedFrame.presentationTimeUs, VideoTrackType.AUDIO, true);
                        // Every audio sample is passed to the writer flagged as a sync sample; a
                        // writer error becomes an exception reported to the listener.
                        if (error != null) {
                            throw new IllegalStateException(error.getMessage());
                        }
                    }

                    // The output buffer is released whether its frame was written or skipped.
                    _audioEncoder.releaseOutputBuffer();
                }
            }
        } catch (InterruptedException e){
        	Log.warn("InterruptedException in recordAudio()", e);
        } catch (final Exception e) {
            if (_listener != null)
            {
                ActivityUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _listener.onRecordingError(_video, e);
                    }
                });
            }
        } finally {
            // Releases the filter, recorder and encoder under this monitor before counting the
            // track, so the second thread to finish finalizes the file and stop is woken.
            synchronized (this) {
                if (_audioFilter != null) {
                    _audioFilter.flush();
                }

                if (_audioRecorder != null) {
                    _audioRecorder.stopRecording();
                    _audioRecorder.release();
                    _audioRecorder = null;
                }

                if (_audioEncoder != null) {
                    _audioEncoder.stop();
                    _audioEncoder.cleanup();
                    _audioEncoder = null;
                }

                if (++_tracksComplete == 2) {
                    _writer.finishWriting();
                }
                notifyAll();
            }
            Log.info(_video.getID() + " audio encoding complete");
        }
    }
}
