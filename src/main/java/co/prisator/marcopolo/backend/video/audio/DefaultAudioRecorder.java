/*
 * Implements AudioRecorder over Android's AudioRecord, capturing from the camcorder audio source.
 * initialize must run first, since it creates the AudioRecord that every other method uses; only
 * release checks for a missing recorder.
 */
package co.prisator.marcopolo.backend.video.audio;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAudioRecorder implements AudioRecorder {

	private static final Logger Log = LoggerFactory.getLogger( DefaultAudioRecorder.class );

	private AudioRecord _record;

	public DefaultAudioRecorder() {
	}

	@Override
	public void initialize( int sampleRateInHz, int channelConfig, int audioFormat ) throws IllegalArgumentException {
		int minBufSize = AudioRecord.getMinBufferSize( sampleRateInHz, channelConfig, audioFormat );
		// The buffer is ten times the platform minimum to give headroom when reads fall behind;
		// for example, a 3584-byte minimum yields a 35840-byte buffer.
		_record = new AudioRecord( MediaRecorder.AudioSource.CAMCORDER, sampleRateInHz, channelConfig, audioFormat, minBufSize * 10 );
		// A failed construction can leave the object uninitialized without throwing, so this state
		// check turns that case into an exception.
		if ( _record.getState() != AudioRecord.STATE_INITIALIZED ) {
			throw new IllegalArgumentException( "Audio recorder failed to initialize" );
		}
	}

	/**
	 * Lets callers learn the platform minimum for a format without creating a recorder.
	 */
	public static int getMinBufferSize( int sampleRateInHz, int channelConfig, int audioFormat ) {
		return AudioRecord.getMinBufferSize( sampleRateInHz, channelConfig, audioFormat );
	}

	@Override
	public void startRecording() {
		_record.startRecording();
	}

	@Override
	public void stopRecording() {
		_record.stop();
	}

	@Override
	public int read( ByteBuffer audioBuffer, int sizeInBytes ) throws IllegalArgumentException {
		int bytesRead = _record.read( audioBuffer, sizeInBytes );
		// Only these two error codes throw; other negative codes and zero are returned to the
		// caller as the count.
		if ( bytesRead == AudioRecord.ERROR_INVALID_OPERATION || bytesRead == AudioRecord.ERROR_BAD_VALUE ) {
			throw new IllegalArgumentException( "Failed to read from audio pipe: " + bytesRead );
		}
		return bytesRead;
	}

	@Override
	public void release() {
		// Covers the case where initialize was never called.
		if ( _record != null ) {
			_record.release();
		}
	}

}
