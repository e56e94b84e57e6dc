/*
 * Performs a blocking HTTP GET on the caller's thread and packs status, body and headers into one
 * HttpResponse. An error status comes back as it is, with its body and headers. Failures never
 * throw; they come back as status 500.
 */
package co.prisator.hbmx;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlatformHttpConnection extends HttpConnectionIntf
{
    /**
     * Read chunk of 128 KiB (131072 bytes); the body itself is gathered into an in-memory stream
     * of any size.
     */
    private static final int BUFFER_SIZE = 131072;
    private String _uri;

    public PlatformHttpConnection(String uri)
    {
        super();
        _uri = uri;
    }

    @Override
    public HttpResponse download(HashMap<String, String> requestHeaders)
    {
        HashMap<String, String> responseHeaders = new HashMap<String, String>();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Starting at 500 means a failure before the status line is read, such as a malformed URL,
        // still reports 500.
        int code = HttpURLConnection.HTTP_INTERNAL_ERROR;

        // Perform outgoing http request synchronously & store result
        HttpURLConnection urlConnection = null;
        try
        {
            URL url = new URL(_uri);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            for (String key : requestHeaders.keySet())
            {
                urlConnection.setRequestProperty(key, requestHeaders.get(key));
            }

            // Gather response code
            code = urlConnection.getResponseCode();

            // Download to response body; an error status has its body in the error stream, which
            // is null when there is none
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? urlConnection.getInputStream() : urlConnection.getErrorStream();
            byte[] buffer = new byte[BUFFER_SIZE];

            // read returns -1 only at end of stream; each pass copies exactly the bytes it got, so
            // a short read adds no padding.
            for (int length; in != null && (length = in.read(buffer)) != -1;)
            {
                os.write(buffer, 0, length);
            }

            // Gather response headers
            Map<String, List<String>> headers = urlConnection.getHeaderFields();
            for (String key : headers.keySet())
            {
                List<String> value = headers.get(key);
                // HttpURLConnection keys the status line under null, so it is skipped; headers
                // with several values are left out because the map keeps one string per name.
                if (key != null && value.size() == 1)
                {
                    responseHeaders.put(key, value.get(0));
                }
            }
        }
        catch (Exception e)
        {
            // Any exception overwrites a status already read. For example, a read that fails
            // partway gives the caller 500 with no headers.
            code = HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
        finally
        {
            // Disconnecting closes the response stream and releases the connection, whether the
            // request succeeded or failed.
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }

        return new HttpResponse(code, responseHeaders, os.toByteArray());
    }
}
