/*
 * Defines the audio capture lifecycle: initialize with rate, channel and format, start recording,
 * read into buffers, stop, then release.
 */
package co.prisator.marcopolo.backend.video.audio;

import java.nio.ByteBuffer;

public interface AudioRecorder {

	void initialize( int sampleRateInHz, int channelConfig, int audioFormat ) throws IllegalArgumentException;


	void startRecording();

	void stopRecording();

	int read( ByteBuffer audioBuffer, int sizeInBytes ) throws IllegalArgumentException, InterruptedException;

	void release();

}
