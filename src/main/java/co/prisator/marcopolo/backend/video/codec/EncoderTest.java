/*
 * Runs one frame through the chosen hardware video encoder and decodes it with H264Decoder, to
 * find out whether the encoder keeps the chroma order of its reported colour format. The caller
 * gets 0 when the order is kept, 22 when the chroma bytes come back swapped on a semi-planar
 * format, and an IllegalStateException otherwise. CodecFactory stores the result as the effective
 * encoder colour format.
 */
package co.prisator.marcopolo.backend.video.codec;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import co.prisator.marcopolo.backend.video.Frame;
import co.prisator.videolib.H264Decoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncoderTest {
  private static final Logger Log = LoggerFactory.getLogger(EncoderTest.class);

  private static class VideoFrame {
    byte[] data;
    long pts;
  }

  public static int testVideoEncode(ArrayList<CodecOption> codecs) throws IllegalStateException {
    CodecOption codecOption = CodecFactory.getVideoEncoderCodecOption();
    if (codecOption == null) {
      throw new IllegalStateException("No supported codec for test");
    }
    // The frame size is fixed; only the first luma byte and the first chroma pair of the decoded
    // image are checked.
    int width = 240;
    int height = 320;
    int colorFormat = codecOption.getColorFormat();
    int frameRate = 30;
    int bitRate = 500000;

    if (colorFormat == 0) {
      throw new IllegalStateException("No supported color format for test");
    }

    MediaFormat format = CodecFactory.buildVideoFormat(width, height, frameRate, bitRate, colorFormat);
    Codec encoder = CodecFactory.createHardwareEncoder();
    encoder.setFormat(format);
    try {
      encoder.configureCodecOption(CodecFactory.getVideoEncoderCodecOption());
      encoder.start();
    } catch (IllegalArgumentException ex) {
      encoder.cleanup();
      throw new IllegalStateException("Codec failed to start");
    }
    // A full luma plane plus half as many chroma bytes: 240*320 = 76800 luma bytes, 115200 in all.
    int formatSize = width * height * 3 / 2;
    VideoFrame videoFrame = new VideoFrame();
    videoFrame.pts = 0;
    videoFrame.data = new byte[formatSize];
    // Fills luma with one constant, then the chroma area with alternating byte pairs, so that a
    // swap of the two chroma channels shows up after decoding.
    for (int j = 0; j < width * height; j++) {
      videoFrame.data[j] = (byte) 0xC0;
    }
    for (int j = width * height; j < formatSize; j += 2) {
      videoFrame.data[j] = 0x7F;
      videoFrame.data[j + 1] = 0x40;
    }
    ByteBuffer encoderData = null;
    ByteBuffer encodedFrame = null;
    try {
      boolean sentEOS = false;
      Frame frame = null;
      ImageFormatConverter converter = new ImageFormatConverter();
      // The test frame is built in format 22 and converted to whatever format the encoder reports.
      converter.setSourceFormat(22);
      converter.setDestFormat(encoder.getColorFormat());

      ByteBuffer input = null;
      while (input == null) {
        input = encoder.getNextInputBuffer(null);
      }
      converter.convert(videoFrame.data, width, height);
      input.put(videoFrame.data);
      input.rewind();
      encoder.queueSample(videoFrame.data.length, videoFrame.pts, 0);

      // Keeps the first config frame and the first data frame. Once the config has arrived, end of
      // stream is signalled once, as soon as an input buffer is free. The loop has no time limit
      // and ends only when both frames are captured.
      do {
        frame = encoder.getNextOutputBuffer();
        if (frame != null) {
          // type 2 marks a codec config frame
          if (frame.type == 2) {
            encoderData = ByteBuffer.allocateDirect(frame.buffer.remaining());
            encoderData.put(frame.buffer);
            encoderData.rewind();
          } else if (encodedFrame == null) {
            encodedFrame = ByteBuffer.allocateDirect(frame.buffer.remaining());
            encodedFrame.put(frame.buffer);
            encodedFrame.rewind();
          }
          encoder.releaseOutputBuffer();
        }
        if (encoderData != null && (!sentEOS)) {
          if (encoder.getNextInputBuffer(null) != null) {
            encoder.reportEndOfStream();
            sentEOS = true;
          }
        }
      } while (encoderData == null || encodedFrame == null);
    } catch (Exception ex) {
      // Any failure is rethrown as IllegalStateException, which the caller reports; the finally
      // block releases the encoder either way.
      throw new IllegalStateException("Encode failure");
    } finally {
      encoder.stop();
      encoder.cleanup();
    }

    H264Decoder decoder = new H264Decoder();
    decoder.configure();
    // The config frame gives the decoder its stream parameters before the data frame is decoded.
    decoder.setExtradata(encoderData);

    int decoderColorFormat = decoder.getColorFormat();
    ByteBuffer output = decoder.decode(encodedFrame);

    // If decode returns nothing, the frame is drained with finishDecoding; otherwise
    // finishDecoding is still called to end decoding.
    if (output != null) {
      decoder.finishDecoding();
    } else {
      output = decoder.finishDecoding();
    }

    if (output == null) {
      throw new IllegalStateException("Decoder did not produce output");
    }

    byte[] data = new byte[output.remaining()];
    output.get(data);

    // Converting back to format 22 puts chroma in the layout that was written, so data[w*h] and
    // data[w*h+1] hold the first chroma pair.
    ImageFormatConverter converter = new ImageFormatConverter();
    converter.setSourceFormat(decoderColorFormat);
    converter.setDestFormat(22);
    converter.convert(data, width, height);
    byte y = data[0];
    byte cr = data[width * height];
    byte cb = data[width * height + 1];

    // Both orders are tried: the first matches the pair order that was written, the second matches
    // it swapped.
    boolean isCorrectYCbCr420 = checkResults(y, cb, cr);
    boolean isCorrectSemiPlanarYCrCb420 = checkResults(y, cr, cb);

    // Returning 0 leaves the codec's reported format in use.
    if (isCorrectYCbCr420) {
      return 0;
    } else if (isCorrectSemiPlanarYCrCb420 && (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
      // Chroma order is swapped relative to the reported format
      return 22;
    } else {
      throw new IllegalStateException("Decoded format does not match expected");
    }
  }

  /**
   * Each window is centred on the byte written into the test frame, to allow for encoding loss;
   * 0xC0 read as a signed byte is -64, so y must lie strictly between -84 and -44.
   */
  private static boolean checkResults(int y, int cb, int cr) {
    return y > -84 && y < -44 &&
            cb > 0x2C && cb < 0x54 &&
            cr > 0x6B && cr < 0x93;
  }
}
