/*
 * Kinds of shareable content, each pairing a MIME type with a file extension and an export
 * directory. TEXT uses "." rather than a standard media directory.
 */
package co.prisator.marcopolo.frontend.utils;

import android.os.Environment;

public enum MessageType {
  TEXT("text/plain", ".txt", "."),
  VIDEO("video/mp4", ".mp4", Environment.DIRECTORY_MOVIES),
  GIF("image/gif", ".gif", Environment.DIRECTORY_PICTURES);

  public final String _mimeType;
  public final String _fileExtension;
  public final String _exportDirectory;

  MessageType(String mimeType, String fileExtension, String exportDirectory) {
    _mimeType = mimeType;
    _fileExtension = fileExtension;
    _exportDirectory = exportDirectory;
  }
}
