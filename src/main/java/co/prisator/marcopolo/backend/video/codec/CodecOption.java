/*
 * Serializable record of one platform codec: its name, colour format and direction. CodecFactory
 * persists it in preferences together with the encoder's config bytes and the profile values used
 * to decide whether the cached record is still valid.
 */
package co.prisator.marcopolo.backend.video.codec;

import co.prisator.marcopolo.backend.video.VideoQualityProfile;

import java.io.Serializable;

public class CodecOption implements Serializable {
  private String _name;
  private int _colorFormat;
  private boolean _isEncoder;

  /**
   * Codec config bytes captured from the encoder; CodecFactory sets it only on encoder options.
   */
  private byte[] _data;

  private int _width;
  private int _height;
  private int _frameRate;
  private int _bitRate;

  public CodecOption(String name, int colorFormat, boolean isEncoder) {
    _name = name;
    _colorFormat = colorFormat;
    _isEncoder = isEncoder;
  }

  // Accessors
  public byte[] getData() { return _data; }
  public void setData(byte[] data) { _data = data; }
  public String getName() { return _name; }
  public int getColorFormat() { return _colorFormat; }
  public int getWidth() { return _width; }
  public int getHeight() { return _height; }
  public int getFrameRate() { return _frameRate; }
  public int getBitRate() { return _bitRate; }
  public boolean isEncoder() { return _isEncoder; }

  public void setVideoProfile(VideoQualityProfile profile) {
    _width = profile.getVideoWidth();
    _height = profile.getVideoHeight();
    _frameRate = profile.getVideoFrameRate();
    _bitRate = profile.getVideoBitRate();
  }

  /**
   * For audio, _frameRate holds the sample rate, and the width and height are left unchanged.
   */
  public void setAudioProfile(VideoQualityProfile profile) {
    _frameRate = profile.getAudioSampleRate();
    _bitRate = profile.getAudioBitRate();
  }

  @Override
  public String toString() {
    return _name + " color format: " + _colorFormat + " isEncoder: " + _isEncoder;
  }
}
