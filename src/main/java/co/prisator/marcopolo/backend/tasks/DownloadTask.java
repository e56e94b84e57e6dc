/*
 * Downloads a URL over HttpURLConnection into a caller-named file inside ModelLibrary's files
 * directory. It follows up to five redirects, streams the body in fixed-size chunks and reports
 * rounded percentage progress through notifyTaskProgress. The final HTTP status is kept for
 * getResponseCode. Cancellation is a volatile flag checked between reads. A cancelled or IO-failed
 * download deletes its partial file and returns CLIENT_ERROR, while bad HTTP statuses yield
 * SERVER_ERROR.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadTask extends BaseTask {
    private static final Logger Log = LoggerFactory.getLogger(DownloadTask.class);

    private final String _url;
    private final String _filename;
    /**
     * Last HTTP status seen; stays 0 if the connection fails before any response arrives.
     */
    private int _responseCode;
    private int _lastProgressPercentage;
    private long _bytesTotal;
    private long _bytesDownloaded;
    /**
     * Written by cancel() on another thread and read by the download loop, hence volatile.
     */
    private volatile boolean _cancelled;

    public DownloadTask(String url, String filename) {
        super("Download " + filename);

        _url = url;
        _filename = filename;
    }

    public int getResponseCode() {
        return _responseCode;
    }

    /**
     * Path under the files directory at call time; runTask writes to this same path.
     */
    public String getFilepath() {
        File subdirectory = ModelLibrary.getInstance().getFilesDir();
        return subdirectory + File.separator + _filename;
    }

    @Override
    protected ErrorCode runTask() {
        Log.trace("dowloading: ", _filename, " from: ", _url);
        File file = null;
        try {
            URL url = new URL(_url);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

            try {
                urlConnection.setDoInput(true);
                urlConnection.setChunkedStreamingMode(0);
                _responseCode = urlConnection.getResponseCode();
                int numRedirects = 0;

                // Follows 301 and 302 responses by reopening the URL in the Location header. The
                // count is checked after each hop's response arrives, so the sixth hop returns
                // SERVER_ERROR even if it answered 200.
                while (_responseCode == HttpURLConnection.HTTP_MOVED_PERM || _responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    url = new URL(urlConnection.getHeaderField( "Location" ) );
                    urlConnection.disconnect();
                    urlConnection = (HttpURLConnection)url.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setChunkedStreamingMode(0);
                    _responseCode = urlConnection.getResponseCode();
                    numRedirects++;
                    if (numRedirects > 5) {
                        Log.warn("Too many redirects");
                        return ErrorCode.SERVER_ERROR;
                    }
                }

                if (_responseCode == HttpURLConnection.HTTP_OK) {
                    file = new File(getFilepath());
                    OutputStream fileOutputStream = new FileOutputStream(file);
                    InputStream inputStream = urlConnection.getInputStream();
                    // getContentLength returns -1 when the length is unknown, and in that case no
                    // progress is reported.
                    _bytesTotal = urlConnection.getContentLength();
                    _bytesDownloaded = 0;

                    // 128 KiB read buffer.
                    byte[] buffer = new byte[131072];
                    while (true) {
                        int len = inputStream.read(buffer);
                        if (len == -1)
                            break;
                        // The flag is checked only after a read returns, so cancelling takes
                        // effect at the next chunk, and the partial file is removed.
                        if (_cancelled) {
                            inputStream.close();
                            fileOutputStream.close();
                            if (file.exists()) {
                                file.delete();
                                file = null;
                            }
                            return ErrorCode.CLIENT_ERROR;
                        }
                        _bytesDownloaded += len;
                        if (_bytesTotal > 0)
                            updateProgress();
                        fileOutputStream.write(buffer, 0, len);
                    }
                    inputStream.close();

                    fileOutputStream.flush();
                    fileOutputStream.close();

                    // The status is read again after the body is written; anything but 200 at this
                    // point still returns SERVER_ERROR.
                    _responseCode = urlConnection.getResponseCode();
                    if (_responseCode != HttpURLConnection.HTTP_OK) {
                        Log.debug("Url " + url.toString() + " base response code error: ", _responseCode + " " + urlConnection.getResponseMessage());
                        return ErrorCode.SERVER_ERROR;
                    }

                    return ErrorCode.SUCCESS;
                } else {
                    Log.debug("Url " + url.toString() + " base response code error: ", _responseCode + " " + urlConnection.getResponseMessage());
                    return ErrorCode.SERVER_ERROR;
                }
            } finally {
                // Runs on every exit from the inner try, including the redirect-limit and cancel
                // returns.
                urlConnection.disconnect();
            }
        } catch(IOException e) {
            // IO failures are logged as errors only when a connection existed; without one they
            // are traced as deferred. In both cases any partial file is deleted and CLIENT_ERROR
            // is returned.
            if (NetworkUtils.verifyHadInternetConnection(ModelLibrary.getInstance().getContext(), e)) {
                Log.error("Failed to run download task", e);
            } else {
                Log.trace("Download task deferred because there's no internet connection");
            }
            if (file != null && file.exists()) {
                file.delete();
            }
            return ErrorCode.CLIENT_ERROR;
        }
    }

    @Override
    public void cancel() {
        _cancelled = true;
    }

    /**
     * Notifies only when the rounded percentage changes. For example, 50,000 of 200,000 bytes
     * gives 25.0, so 25 is sent once. Since the last value starts at 0, a 0% step is never sent.
     */
    private void updateProgress() {
        if (_bytesTotal > 0) {
            float progress = 100.0F * _bytesDownloaded / _bytesTotal;
            int progressPercentage = Math.round(progress);
            if (progressPercentage != _lastProgressPercentage) {
                notifyTaskProgress(progressPercentage);
                Log.trace("download: " + _filename + " from: " + _url + " " + progressPercentage);
                _lastProgressPercentage = progressPercentage;
            }
        }
    }
}
