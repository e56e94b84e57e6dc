/*
 * Streams a file from the app's files directory to a URL in an HTTP request body sent in chunked
 * mode, reporting progress as whole percentages. Success needs a 200 or 201 response; other codes
 * give SERVER_ERROR. Any IOException gives CLIENT_ERROR and is logged as an error only when a
 * connection was present. cancel sets a flag that is checked before each chunk is sent.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadTask extends BaseTask {

    private static final Logger Log = LoggerFactory.getLogger(UploadTask.class);
	
	private long _bytesUploaded;
	private long _bytesTotal;		
	/**
	 * Starts at 0, so a first chunk that rounds to 0% is not reported.
	 */
	private int _lastProgressPercentage;
	private volatile boolean _cancelled;
	protected final String _filename;
	protected final String _url;
	protected final String _contentType;
    private int _responseCode;
	
	public UploadTask(final String filename, final String url, final String contentType) {
        super("Upload " + filename);
		_filename = filename;
		_url = url;
		_contentType = contentType;
	}
	
	public String getFilepath() {
		return ModelLibrary.getInstance().getFilesDir() + File.separator + _filename;
	}

	@Override
	protected ErrorCode runTask() {
		File uploadFile = null;
		try {						
			final URL url = new URL(_url);
			final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();			
			try {
				urlConnection.setDoOutput(true);
				// A value of 0 lets HttpURLConnection choose its default chunk length, so the body
				// is sent without a declared length.
				urlConnection.setChunkedStreamingMode(0);
				if (_contentType != null) {
					urlConnection.setRequestProperty("Content-Type", _contentType);
				}
				uploadFile = new File(getFilepath());
				final InputStream in = new FileInputStream(uploadFile);			
				final OutputStream out = urlConnection.getOutputStream();

				_bytesTotal = uploadFile.length();
				_bytesUploaded = 0;
				final byte[] buffer = new byte[128 * 1024];
				int read;
				// Example: a 307200-byte file read in 131072-byte chunks reports 43%, then 85%,
				// then 100%; an empty file reports nothing because _bytesTotal is 0.
				while ((read = in.read(buffer)) != -1) {
                    // Checked after each read and before that chunk is written, so a cancel stops
                    // at a chunk boundary and returns CLIENT_ERROR; the finally block still
                    // disconnects.
                    if (_cancelled) {
                        return ErrorCode.CLIENT_ERROR;
                    }
					_bytesUploaded += read;
					if (_bytesTotal>0) {
						updateProgress();
					}
					out.write(buffer, 0, read);
				} 
				in.close();
				out.flush();
				out.close();			
				
				// get the response
				_responseCode = urlConnection.getResponseCode();															                
				if (_responseCode != HttpURLConnection.HTTP_OK && _responseCode != HttpURLConnection.HTTP_CREATED) {
					Log.debug("Url " + url.toString() + " base response code error: ", _responseCode + " " + urlConnection.getResponseMessage());
					return ErrorCode.SERVER_ERROR;
				}
			} finally {
				urlConnection.disconnect();
			}
			return ErrorCode.SUCCESS;
		} catch (IOException e) {
			if (NetworkUtils.verifyHadInternetConnection(ModelLibrary.getInstance().getContext(), e)) {
                Log.error("Failed to run upload task", e);
			} else {
				Log.trace("Upload task deferred because there's no internet connection");
			}
			return ErrorCode.CLIENT_ERROR;
		}		
	}
	
	@Override
	public void cancel() {
		_cancelled = true;
	}
	
	private void updateProgress() {
		if (_bytesTotal > 0) {
			// Multiplies in float before dividing so small byte counts don't truncate to 0, then
			// rounds to the nearest percent.
			final int percentage = Math.round((100f * _bytesUploaded) / _bytesTotal);
			if (percentage != _lastProgressPercentage) {
                notifyTaskProgress(percentage);
				Log.trace("upload: "  + _filename + " to: " + _url + " " + percentage);
				_lastProgressPercentage = percentage;
			}
		}
	}
}
