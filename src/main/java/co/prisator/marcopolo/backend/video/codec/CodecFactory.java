/*
 * Discovers, caches and hands out the platform's H.264 and AAC codec choices, along with the
 * config bytes each encoder emits. cachePlatformCodecs either restores four CodecOptions from
 * Preferences when they still match the current VideoQualityProfile, or probes the codecs on a
 * background task and persists what it finds. Both paths assign the static fields under
 * _codecLock, set _codecsReady and call notifyAll. The public getters block in waitForCodecs until
 * that has happened, so they must not run on the thread that is doing the publishing. The
 * remaining methods build MediaFormats, pick codecs from option lists, pull config data out of a
 * running encoder and create codec instances.
 */
package co.prisator.marcopolo.backend.video.codec;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.tasks.BackgroundTask;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.backend.video.Frame;
import co.prisator.marcopolo.backend.video.VideoQualityProfile;
import co.prisator.marcopolo.backend.video.audio.DefaultAudioRecorder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class CodecFactory {
  static final Logger Log = LoggerFactory.getLogger(CodecFactory.class);
  /**
   * Guards the codec fields below, and is the monitor that waitForCodecs sleeps on and that both
   * publishing paths notify.
   */
  static final Object _codecLock = new Object();

  /**
   * Set to true only after every codec field has been assigned in the same synchronized block, so
   * a reader that sees true also sees the options.
   */
  static boolean _codecsReady;
  static boolean _hardwareVideoEncodingSupported;
  static CodecOption _videoEncoderCodecOption;
  static CodecOption _videoDecoderCodecOption;
  static CodecOption _audioEncoderCodecOption;
  static CodecOption _audioDecoderCodecOption;
  /**
   * Colour format that EncoderTest found to work for the chosen encoder; 0 means no override, so
   * the codec's own reported format is used.
   */
  static int _videoEncoderEffectiveColorFormat;

  /**
   * Blocks until the codecs are published; null comes back when the wait was interrupted first or
   * when probing found no matching option.
   */
  public static CodecOption getVideoEncoderCodecOption() {
    if (!CodecFactory.waitForCodecs()) {
      return null;
    }
    return CodecFactory._videoEncoderCodecOption;
  }

  public static CodecOption getVideoDecoderCodecOption() {
    if (!CodecFactory.waitForCodecs()) {
      return null;
    }
    return CodecFactory._videoDecoderCodecOption;
  }

  public static CodecOption getAudioEncoderCodecOption() {
    if (!CodecFactory.waitForCodecs()) {
      return null;
    }
    return CodecFactory._audioEncoderCodecOption;
  }

  public static CodecOption getAudioDecoderCodecOption() {
    if (!CodecFactory.waitForCodecs()) {
      return null;
    }
    return CodecFactory._audioDecoderCodecOption;
  }

  /**
   * False both when hardware encoding was found unsupported and when the wait was interrupted
   * before publication.
   */
  public static boolean isHardwareVideoEncodingSupported() {
    if (!CodecFactory.waitForCodecs()) {
      return false;
    }
    return CodecFactory._hardwareVideoEncodingSupported;
  }

  /**
   * Reads the fields without the lock and without waiting. Example: if the stored effective format
   * is 22 and codec has the chosen encoder's name, 22 is returned; if it is 0, or codec is another
   * codec, codec.getColorFormat() is used.
   */
  public static int getEffectiveEncoderColorFormat(Codec codec) {
    if ((CodecFactory._videoEncoderCodecOption != null) && codec.getName().equals(CodecFactory._videoEncoderCodecOption.getName()) && (CodecFactory._videoEncoderEffectiveColorFormat != 0)) {
      return CodecFactory._videoEncoderEffectiveColorFormat;
    } else {
      return codec.getColorFormat();
    }
  }

  public static HardwareCodec createHardwareDecoder() {
    return CodecFactory.createHardwareCodec(false);
  }

  public static HardwareCodec createHardwareEncoder() {
    return CodecFactory.createHardwareCodec(true);
  }

  /**
   * Encoders and decoders are the same HardwareCodec class; only the encoder flag differs.
   */
  private static HardwareCodec createHardwareCodec(boolean isEncoder) {
    HardwareCodec codec = new HardwareCodec();
    codec.setIsEncoder(isEncoder);
    return codec;
  }

  /**
   * A colorFormat of 1 selects SurfaceDecoder, and any other value a plain HardwareCodec; both are
   * set up as decoders.
   */
  public static HardwareCodec createPlaybackDecoder(int colorFormat) {
    HardwareCodec decoder;
    if (colorFormat == 1) {
      decoder = new SurfaceDecoder();
    } else {
      decoder = new HardwareCodec();
    }
    decoder.setIsEncoder(false);
    return decoder;
  }

  public static void cachePlatformCodecs() {
    final Preferences preferences = Preferences.getInstance();
    final VideoQualityProfile profile = ModelLibrary.getInstance().getVideoQualityProfile();
    // A missing or unreadable entry becomes null, which sends control to the probing branch.
    CodecOption videoEncoderCodecOption = getCachedCodecOption("VIDEO_ENCODER_CODEC");
    CodecOption videoDecoderCodecOption = getCachedCodecOption("VIDEO_DECODER_CODEC");
    CodecOption audioEncoderCodecOption = getCachedCodecOption("AUDIO_ENCODER_CODEC");
    CodecOption audioDecoderCodecOption = getCachedCodecOption("AUDIO_DECODER_CODEC");
    boolean isHardwareVideoEncodingSupported = preferences.getBoolean("HARDWARE_VIDEO_ENCODING_SUPPORT");

    // The cached options are reused only when all four exist and the width, height, rate and bit
    // rate stored in them equal the current profile; a changed profile forces a fresh probe.
    if ((videoEncoderCodecOption != null) && matchesVideoProfile(videoEncoderCodecOption, profile) &&
        (videoDecoderCodecOption != null) && matchesVideoProfile(videoDecoderCodecOption, profile) &&
        (audioEncoderCodecOption != null) && matchesAudioProfile(audioEncoderCodecOption, profile) &&
        (audioDecoderCodecOption != null) && matchesAudioProfile(audioDecoderCodecOption, profile)) {
      // use cached options
      synchronized(CodecFactory._codecLock) {
        CodecFactory._videoEncoderCodecOption = videoEncoderCodecOption;
        CodecFactory._videoDecoderCodecOption = videoDecoderCodecOption;
        CodecFactory._audioEncoderCodecOption = audioEncoderCodecOption;
        CodecFactory._audioDecoderCodecOption = audioDecoderCodecOption;
        CodecFactory._hardwareVideoEncodingSupported = isHardwareVideoEncodingSupported;
        // On this path the effective colour format comes only from preferences, because
        // EncoderTest is not run again.
        CodecFactory._videoEncoderEffectiveColorFormat = preferences.getInteger("VIDEO_ENCODER_FORMAT");
        CodecFactory._codecsReady = true;
        CodecFactory.Log.debug("Using cached codecs!");
        CodecFactory._codecLock.notifyAll();
      }
    } else {
      (new BackgroundTask("Get platform codecs") {
        @Override
        public final void doInBackground() {
          // VIDEO
          ArrayList<CodecOption> videoCodecs = CodecFactory.getOptionsForType("video/avc");

          CodecFactory.Log.trace("Getting video codec data");

          int videoEncoderColorFormat = 0;
          ByteBuffer videoEncoderData = null;
          // Formats are tried in the converter's order and the first one that yields config data
          // wins; a format that throws is logged and the next is tried.
          for (int colorFormat : ImageFormatConverter.SUPPORTED_COLOR_FORMATS) {
            CodecFactory.Log.trace("Trying color format: " + colorFormat);
            try {
              MediaFormat format = CodecFactory.buildVideoFormat(profile, colorFormat);
              videoEncoderData = CodecFactory.getCodecDataForFormat(format, videoCodecs);
              if (videoEncoderData != null) {
                videoEncoderColorFormat = colorFormat;
                break;
              }
            } catch (Exception e) {
              CodecFactory.Log.warn("Failed to get data for video codec with color format: " + colorFormat, e);
            }
          }
          CodecFactory.Log.trace("Video encoder color format: " + videoEncoderColorFormat);
          boolean hardwareVideoEncodingSupported;
          // No format produced config data, so the encoder falls back to YUV420 planar and
          // hardware encoding is reported as unsupported.
          if (videoEncoderColorFormat == 0) {
            videoEncoderColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            hardwareVideoEncodingSupported = false;
          } else {
            hardwareVideoEncodingSupported = true;
          }
          CodecFactory.Log.trace("Hardware video encoding support: " + hardwareVideoEncodingSupported);
          preferences.setBoolean("HARDWARE_VIDEO_ENCODING_SUPPORT", hardwareVideoEncodingSupported);

          CodecFactory.Log.trace("Getting video encoder option");
          // The encoder must report the chosen colour format; the decoder below is picked with 0,
          // which accepts any format.
          CodecOption videoEncoderCodecOption = CodecFactory.getBestCodecOption(videoCodecs, true, videoEncoderColorFormat);
          // The option is persisted only together with config data; otherwise the option, possibly
          // non-null, still goes into the static field below but not into preferences, so the next
          // launch probes again.
          if ((videoEncoderCodecOption != null) && (videoEncoderData != null)) {
            videoEncoderCodecOption.setVideoProfile(profile);
            // Copies exactly the bytes between position and limit; getCodecDataForFormat returns
            // its buffer rewound to position 0.
            byte[] data = new byte[videoEncoderData.remaining()];
            videoEncoderData.get(data);
            videoEncoderCodecOption.setData(data);
            CodecFactory.Log.trace("caching video encoder data: " + Arrays.toString(data));
            preferences.setObject("VIDEO_ENCODER_CODEC", videoEncoderCodecOption);
          } else {
            CodecFactory.Log.warn("No video encoder option!");
          }

          CodecFactory.Log.trace("Getting video decoder option");
          CodecOption videoDecoderCodecOption = CodecFactory.getBestCodecOption(videoCodecs, false, 0);
          if (videoDecoderCodecOption != null) {
            videoDecoderCodecOption.setVideoProfile(profile);
            preferences.setObject("VIDEO_DECODER_CODEC", videoDecoderCodecOption);
          } else {
            CodecFactory.Log.warn("No video decoder option!");
          }

          // AUDIO
          ArrayList<CodecOption> audioCodecs = CodecFactory.getOptionsForType("audio/mp4a-latm");

          CodecFactory.Log.trace("Getting audio codec data");

          // Audio uses a single format built from the profile, with no colour format loop.
          MediaFormat audioFormat = CodecFactory.buildAudioFormat(profile);
          ByteBuffer audioEncoderData = null;
          try {
            audioEncoderData = CodecFactory.getCodecDataForFormat(audioFormat, audioCodecs);
          } catch (Exception e) {
            CodecFactory.Log.warn("Failed to get data for audio codec", e);
          }

          CodecFactory.Log.trace("Getting audio encoder option");
          CodecOption audioEncoderCodecOption = CodecFactory.getBestCodecOption(audioCodecs, true, 0);
          if ((audioEncoderCodecOption != null) && (audioEncoderData != null)) {
            audioEncoderCodecOption.setAudioProfile(profile);
            byte[] data = new byte[audioEncoderData.remaining()];
            audioEncoderData.get(data);
            audioEncoderCodecOption.setData(data);
            CodecFactory.Log.trace("caching audio encoder data: " + Arrays.toString(data));
            preferences.setObject("AUDIO_ENCODER_CODEC", audioEncoderCodecOption);
          } else {
            CodecFactory.Log.warn("No audio encoder option!");
          }

          CodecFactory.Log.trace("Getting audio decoder option");
          CodecOption audioDecoderCodecOption = CodecFactory.getBestCodecOption(audioCodecs, false, 0);
          if (audioDecoderCodecOption != null) {
            audioDecoderCodecOption.setAudioProfile(profile);
            preferences.setObject("AUDIO_DECODER_CODEC", audioDecoderCodecOption);
          } else {
            CodecFactory.Log.warn("No audio decoder option!");
          }

          // All results are published at once; threads blocked in waitForCodecs resume after
          // notifyAll.
          synchronized(CodecFactory._codecLock) {
            CodecFactory._videoEncoderCodecOption = videoEncoderCodecOption;
            CodecFactory._videoDecoderCodecOption = videoDecoderCodecOption;
            CodecFactory._audioEncoderCodecOption = audioEncoderCodecOption;
            CodecFactory._audioDecoderCodecOption = audioDecoderCodecOption;
            CodecFactory._hardwareVideoEncodingSupported = hardwareVideoEncodingSupported;
            CodecFactory._codecsReady = true;
            CodecFactory.Log.debug("Cached codecs!");
            CodecFactory._codecLock.notifyAll();
          }
          // Below API 18 the encoder is test-run only after publishing. EncoderTest calls
          // getVideoEncoderCodecOption, which would wait forever on this thread if the codecs were
          // not yet ready.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            int goodColorFormat = 0;
            try {
              goodColorFormat = EncoderTest.testVideoEncode(videoCodecs);
              boolean encoderWorks = goodColorFormat != 0;
              Analytics.encoderTestPass(encoderWorks);
            } catch (IllegalStateException e) {
              Analytics.encoderTestFail(e.getLocalizedMessage());
            }
            // 0 is stored when the test throws or returns 0, so getEffectiveEncoderColorFormat
            // keeps the codec's reported format. Because this is set after _codecsReady, early
            // callers also see 0 until the test finishes.
            CodecFactory._videoEncoderEffectiveColorFormat = goodColorFormat;
            preferences.setInteger("VIDEO_ENCODER_FORMAT", goodColorFormat);
          }
        }
      }).execute();
    }
  }

  /**
   * Decoders come before encoders in the returned list, and getBestCodecOption takes the first
   * match, so list order decides which codec is chosen.
   */
  public static ArrayList<CodecOption> getOptionsForType(String type) {
    HardwareCodec decoder = CodecFactory.createHardwareDecoder();
    decoder.setMimeType(type);
    CodecOption[] decoders = decoder.getValidCodecs();
    CodecFactory.Log.trace("decoders: " + Arrays.toString(decoders));

    HardwareCodec encoder = CodecFactory.createHardwareEncoder();
    encoder.setMimeType(type);
    CodecOption[] encoders = encoder.getValidCodecs();
    CodecFactory.Log.trace("encoders: " + Arrays.toString(encoders));

    ArrayList<CodecOption> options = new ArrayList<CodecOption>();
    options.addAll(Arrays.asList(decoders));
    options.addAll(Arrays.asList(encoders));

    return options;
  }

  /**
   * Exact name match that returns the first hit, or null when nothing matches or the list is null.
   */
  public static CodecOption getOptionByName(String mimeType, String name, ArrayList<CodecOption> existingOptions) {
    if (existingOptions != null) {
      for (CodecOption option : existingOptions) {
        if (option.getName().equals(name)) {
          return option;
        }
      }
    } else {
      CodecFactory.Log.warn("Supported codecs do not exist for " + mimeType);
    }

    return null;
  }


  /**
   * Asks for a key frame every 2 seconds; colorFormat is passed to the encoder as given.
   */
  public static MediaFormat buildVideoFormat(int width, int height, int frameRate, int bitRate, int colorFormat) {
    MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
    format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
    return format;
  }

  public static MediaFormat buildVideoFormat(VideoQualityProfile profile, int colorFormat) {
    return buildVideoFormat(profile.getVideoWidth(), profile.getVideoHeight(), profile.getVideoFrameRate(), profile.getVideoBitRate(), colorFormat);
  }

  /**
   * Always mono AAC-LC; the maximum input size is the recorder's minimum buffer for mono 16-bit
   * PCM at this sample rate.
   */
  public static MediaFormat buildAudioFormat(int sampleRate, int bitRate) {
    MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, 1);
    format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
    format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, DefaultAudioRecorder.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
    return format;
  }

  public static MediaFormat buildAudioFormat(VideoQualityProfile profile) {
    return buildAudioFormat(profile.getAudioSampleRate(), profile.getAudioBitRate());
  }

  /**
   * Any failure while reading or casting the stored object, including a value of another type,
   * yields null instead of an exception.
   */
  private static CodecOption getCachedCodecOption(String key) {
    CodecOption option = null;
    try {
      option = (CodecOption) Preferences.getInstance().getObject(key);
    } catch (Throwable e) {}
    return option;
  }

  /**
   * Loops on the flag so that a spurious wakeup goes back to waiting. An interrupt ends the wait;
   * the flag is then checked again, and false is returned if publication had not yet happened.
   */
  private static boolean waitForCodecs() {
    try {
      synchronized(CodecFactory._codecLock) {
        while (!CodecFactory._codecsReady) {
          CodecFactory._codecLock.wait();
        }
      }
    } catch (InterruptedException e) {}
    if (!CodecFactory._codecsReady) {
      CodecFactory.Log.warn("Failure setting supported codecs!");
      return false;
    }
    return true;
  }

  /**
   * Returns the first entry whose encoder flag matches, that is not blacklisted below API 18, and
   * whose colour format equals colorFormat; 0 accepts any format. Example: with colorFormat 0 and
   * isEncoder true, the first encoder in list order is returned.
   */
  static CodecOption getBestCodecOption(ArrayList<CodecOption> codecs, boolean isEncoder, int colorFormat) {
    if (codecs != null) {
      for (CodecOption codec : codecs) {
        if ((codec.isEncoder() == isEncoder) &&
          (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) || !CodecFactory.isBlacklisted(codec.getName()))) &&
          ((colorFormat == 0) || (codec.getColorFormat() == colorFormat))) {
          return codec;
        }
      }
    } else {
      CodecFactory.Log.warn("Supported codecs do not exist");
    }

    return null;
  }

  /**
   * Returns the codec config bytes rewound to position 0, or null when no codec was found or no
   * config frame came out.
   */
  static ByteBuffer getCodecDataForFormat(MediaFormat format, ArrayList<CodecOption> options) {
    ByteBuffer data = null;
    // When the format already carries csd-0, optionally followed by csd-1, the two are joined; for
    // example, 20 and 8 remaining bytes give a 28-byte buffer.
    if (format.containsKey("csd-0")) {
      ByteBuffer csd0 = format.getByteBuffer("csd-0");
      int length = csd0.remaining();
      ByteBuffer csd1 = null;
      if (format.containsKey("csd-1")) {
        csd1 = format.getByteBuffer("csd-1");
        length += csd1.remaining();
      }
      data = ByteBuffer.allocateDirect(length);
      data.put(csd0);
      if (csd1 != null) {
        data.put(csd1);
      }
      data.rewind();
      CodecFactory.Log.trace("Got codec config from format");
    } else {
      // Otherwise an encoder is actually started so that it emits its config frame.
      HardwareCodec encoder = CodecFactory.createHardwareEncoder();
      encoder.setFormat(format);

      String mimeType = format.getString(MediaFormat.KEY_MIME);
      CodecOption option = null;
      // For AAC a specific named encoder is tried first, falling back to the best encoder for the
      // format.
      if (mimeType.equals("audio/mp4a-latm")) {
          option = getOptionByName(mimeType, "OMX.google.aac.encoder", options);
      }
      if (option == null) {
          option = CodecFactory.getBestCodecOption(options, encoder.isEncoder(), encoder.getColorFormat());
      }
      if (option != null) {
        encoder.configure(option);
        encoder.start();

        CodecFactory.Log.trace("Getting codec config from " + encoder._name);
        CodecFactory.Log.trace("Format " + format);

        try {
          while (encoder.getNextInputBuffer(null) == null) {};
          encoder.queueSample(1, 0, 0);

          Frame result = null;
          // Only the first output frame is looked at; if it is not a config frame, data stays
          // null.
          while (result == null) {
            result = encoder.getNextOutputBuffer();
          }

          // type 2 marks a codec config frame
          if (result.type == 2) {
            // allocate gives a buffer backed by an array, which the log below reads with array().
            data = ByteBuffer.allocate(result.buffer.limit());
            data.put(result.buffer);
            data.rewind();
          }
        } catch (InterruptedException e) {}

        // The encoder is stopped and released even when the wait above was interrupted.
        encoder.stop();
        encoder.cleanup();
        if (data != null) {
          CodecFactory.Log.trace("data: " + Arrays.toString(data.array()));
        }
      }
    }

    return data;
  }

  // Codecs skipped below API 18
  private static boolean isBlacklisted(String codecName) {
    // Matches by prefix, so any codec whose name starts with one of these strings is skipped.
    if (codecName.startsWith("AACEncoder") ||
        codecName.startsWith("OMX.ARICENT.AUDIO.ENC.AAC") ||
        codecName.startsWith("OMX.MARVELL.VIDEO.HW.CODA7542ENCODER") ||
        codecName.startsWith("OMX.ffmpeg")
        ) {
      return true;
    }
    return false;
  }

  /**
   * Compares against the values that setVideoProfile stored when the option was cached.
   */
  private static boolean matchesVideoProfile(CodecOption codecOption, VideoQualityProfile profile) {
    return ((codecOption.getWidth() == profile.getVideoWidth()) &&
      (codecOption.getHeight() == profile.getVideoHeight()) &&
      (codecOption.getFrameRate() == profile.getVideoFrameRate()) &&
      (codecOption.getBitRate() == profile.getVideoBitRate()));
  }

  /**
   * Audio options keep the sample rate in the frame-rate field, where setAudioProfile writes it.
   */
  private static boolean matchesAudioProfile(CodecOption codecOption, VideoQualityProfile profile) {
    return ((codecOption.getFrameRate() == profile.getAudioSampleRate()) &&
      (codecOption.getBitRate() == profile.getAudioBitRate()));
  }
}
