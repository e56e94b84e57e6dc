/*
 * Device stand-in: a phone's microphone for Robolectric's AudioRecord shadow. Its reads return silence no faster than
 * the record's sample rate delivers it (a blocking read waits, as on a phone, and is not cut short by an interrupt),
 * so audio time keeps pace with video.
 */
package co.prisator.shadows.device;

import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;

public class PacedMicrophone implements ShadowAudioRecord.AudioRecordSourceProvider {
    private final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> _sources = new WeakHashMap<>();

    @Override
    public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        return _sources.computeIfAbsent(record, r -> new Source(r.getSampleRate() * r.getChannelCount() * 2L));
    }

    private static final class Source implements ShadowAudioRecord.AudioRecordSource {
        private final long _bytesPerSecond;
        private long _startNs = -1;
        private long _bytes;

        Source(long bytesPerSecond) {
            _bytesPerSecond = bytesPerSecond;
        }

        /** Waits until size more bytes have been spoken; returns how many are ready. */
        private synchronized int take(int size, boolean blocking) {
            if (_startNs < 0) {
                _startNs = System.nanoTime();
            }
            long due = _startNs + (_bytes + size) * 1000000000L / _bytesPerSecond - System.nanoTime();
            if (due > 0 && !blocking) {
                return 0;
            }
            if (due > 0) {
                try {
                    Thread.sleep(due / 1000000, (int) (due % 1000000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            _bytes += size;
            return size;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            int read = take(size, blocking);
            for (int i = 0; i < read; i++) {
                data[offset + i] = 0;
            }
            return read;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            int read = take(size * 2, blocking) / 2;
            for (int i = 0; i < read; i++) {
                data[offset + i] = 0;
            }
            return read;
        }

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
            int read = take(size, blocking);
            for (int i = 0; i < read; i++) {
                buffer.put(i, (byte) 0);
            }
            return read;
        }
    }
}
