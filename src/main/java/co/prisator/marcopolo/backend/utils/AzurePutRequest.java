/*
 * Sends a byte array or a file as the body of an HTTP PUT. Optional headers are set beforehand
 * through the setters. Each attempt builds a fresh connection from the stored fields, so setters
 * must be called before putStream or putFile. Both upload methods try up to three times but retry
 * only after an IOException. Any HTTP response ends the loop: 201 Created gives SUCCESS and any
 * other code gives SERVER_ERROR.
 */
package co.prisator.marcopolo.backend.utils;

import co.prisator.marcopolo.backend.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzurePutRequest {
	
	private static final Logger Log = LoggerFactory.getLogger(AzurePutRequest.class);
	
	/**
	 * Any of these fields left null is not sent as a header.
	 */
	private String _blobType;
	private String _url;
	private String _requestId;
	private String _contentType;
	/**
	 * These headers are applied after the named ones. Because setRequestProperty replaces existing
	 * values, a matching key here overrides them.
	 */
	private HashMap<String, String> _headers;
	
	public AzurePutRequest(String url)
	{
		_url = url;
	}
	
	public void setBlobType(String blobType) {
		_blobType = blobType;
	}
	
	public void setRequestId(String requestId) {
		_requestId = requestId;
	}
	
	public void setContentType(String contentType) {
		_contentType = contentType;
	}
	
	public void setHeaders(HashMap<String, String> headers) {
		_headers = headers;
	}
	
	/**
	 * Sends the first bufLen bytes of buf, and the same length fixes Content-Length. bufLen must
	 * not exceed buf.length, or write throws an uncaught IndexOutOfBoundsException.
	 */
	public ErrorCode putStream(byte[] buf, long bufLen) {
		
		// Remains CLIENT_ERROR only if all three attempts throw before a response code is read.
		ErrorCode status = ErrorCode.CLIENT_ERROR;
		
		for(int i = 0;i < 3; i++) {
			try {
				HttpURLConnection conn = createConnection(bufLen);
				try {
				    //Write block to output stream
				    OutputStream outputStream = conn.getOutputStream();
				    outputStream.write(buf, 0, (int)bufLen);
				    outputStream.flush();
				    outputStream.close();
				    // getResponseCode waits for the server's reply. Codes such as 200 or 403 also
				    // count as SERVER_ERROR.
				    status = conn.getResponseCode() == HttpURLConnection.HTTP_CREATED ? ErrorCode.SUCCESS : ErrorCode.SERVER_ERROR;
					if(status == ErrorCode.SERVER_ERROR) {
						Log.debug("Url " + _url + " base response code error: ", conn.getResponseCode() + " " + conn.getResponseMessage());
						logHeaders(conn);
					}
					// Any received response, success or not, leaves the retry loop. Only I/O
					// failures lead to another attempt.
					break;
			    } finally {
			        // The disconnect runs both when break leaves the loop and when an IOException
			        // propagates to the outer catch.
			        conn.disconnect();
			    }
        	} catch(IOException e) {
				// After logging, the loop moves to the next attempt and status keeps its earlier
				// value.
				Log.warn("Failed to upload buffer", e);
			}
		}
		
		return status;
	}
	
	public ErrorCode putFile(File f) {
		
		ErrorCode status = ErrorCode.CLIENT_ERROR;
		
		for(int i = 0;i < 3; i++) {
			try {
				HttpURLConnection conn = createConnection(f.length());
				try {
					//Write file to output stream
					OutputStream outputStream = conn.getOutputStream();
					InputStream inputStream = new FileInputStream(f);
					// Every attempt opens a new FileInputStream, so a retry re-sends the file from
					// its start in 128 KB reads.
					byte[] buf = new byte[128 * 1024];
					int len;
					while((len = inputStream.read(buf)) != -1) {
						outputStream.write(buf, 0, len);
					}
					inputStream.close();
					outputStream.flush();
					outputStream.close();
					status = conn.getResponseCode() == HttpURLConnection.HTTP_CREATED ? ErrorCode.SUCCESS : ErrorCode.SERVER_ERROR;
					if(status == ErrorCode.SERVER_ERROR) {
						Log.debug("Url " + _url + " base response code error: ", conn.getResponseCode() + " " + conn.getResponseMessage());
						logHeaders(conn);
					}
					break;
				} finally {
					conn.disconnect();
				}
			} catch(IOException e) {
				Log.warn("Url " + _url + " failed to upload file", e);
			}
		}
		
		return status;
	}

	/**
	 * Fixed-length streaming sends Content-Length up front and streams the body without buffering
	 * it. The bytes written must match bufLen exactly, or the connection throws.
	 */
	private HttpURLConnection createConnection(long bufLen) throws IOException {
		URL url = new URL(_url);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("PUT");
		//Set required headers
		if(_requestId != null)
			conn.setRequestProperty("x-ms-client-request-id", _requestId);
		if(_contentType != null)
			conn.setRequestProperty("x-ms-blob-content-type", _contentType);
		if(_blobType != null)
			conn.setRequestProperty("x-ms-blob-type", _blobType);
		if(_headers != null) {
			for(String key : _headers.keySet())
				conn.setRequestProperty(key, _headers.get(key));
		}
		conn.setDoOutput(true);
		conn.setFixedLengthStreamingMode((int)bufLen);
		return conn;
	}
	
	/**
	 * Logs at trace level only. getHeaderFields also holds the status line under a null key, so
	 * one line may print as "null: ...".
	 */
	private static void logHeaders(HttpURLConnection conn) {
		String headers = "Headers:\n";
		Map<String, List<String>> map = conn.getHeaderFields();
		for(Map.Entry<String, List<String>> entry : map.entrySet()) {
			headers += entry.getKey() + ": ";
			List<String> values = entry.getValue();
			for (String s : values)
				headers += s + " ";
			headers += "\n";
		}
		Log.trace(headers);
	}
	
}
