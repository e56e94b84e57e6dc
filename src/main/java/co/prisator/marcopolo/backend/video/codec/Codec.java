/*
 * Declares an encoder or decoder over MediaFormat: configure, start, fill input buffers from
 * Frames and queue samples, drain output Frames and release each, then stop and clean up.
 */
package co.prisator.marcopolo.backend.video.codec;

import android.media.MediaFormat;

import co.prisator.marcopolo.backend.video.Frame;

import java.nio.ByteBuffer;

public interface Codec {

	String getName();

	void configureCodecOption( CodecOption codecOption );

	void start();

	void stop();

	void cleanup();

	int getColorFormat();

	ByteBuffer getNextInputBuffer( Frame input );

	void setFormat( MediaFormat format );

	void reportEndOfStream();

	void queueSample( int sampleSize, long sampleTimeUs, int bufferFlags );

	Frame getNextOutputBuffer() throws InterruptedException;

	void releaseOutputBuffer() throws InterruptedException;

	byte[] getCodecData();

	boolean flushed();
}
