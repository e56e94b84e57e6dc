/*
 * Builds an HTTP request from a URL, a method, headers and named parameters, and runs it on the
 * calling thread. executeSynchronous() adds JSON and gzip headers and places the parameters in the
 * query string for GET and DELETE, or in a JSON body for POST and PUT. It retries up to three
 * times on I/O errors. The result is a Bundle with the status under CODE, the status text under
 * MESSAGE and the body under RESULT, or null if every try failed.
 */
package co.prisator.marcopolo.backend.net;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class RESTRequest {
    public static enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    private static final Logger Log = LoggerFactory.getLogger(RESTRequest.class);

    protected final String _url;
    protected final Method _method;
    /**
     * HashMaps, so header order, query parameter order and JSON key order are all unspecified.
     */
    protected final Map<String, String> _headers;
    protected final Map<String, Object> _params;

    public RESTRequest(String url, Method method) {
        _url = url;
        _method = method;
        _headers = new HashMap<String, String>();
        _params = new HashMap<String, Object>();
    }

    public void addHeader(String name, String value) {
        _headers.put(name, value);
    }

    public void addParam(String name, Object value) {
        _params.put(name, value);
    }

    /**
     * Execute this request and wait for results to come back.
     */
    public Bundle executeSynchronous() {
        // These overwrite any headers of the same name the caller added.
        _headers.put("Accept", "application/json");
        _headers.put("Content-Type", "application/json");
        _headers.put("Accept-Encoding", "gzip");

        String urlString = _url;
        if (_method == Method.GET  ||  _method == Method.DELETE) {
            urlString = addURLParams(_url);
        }
        Log.debug(_method.name() + " request: " + urlString);
        return requestWithRetries(urlString);
    }



    /**
     * request() returns a Bundle for any HTTP status, so only I/O exceptions cause a retry, and
     * other exceptions propagate. After three failed tries it returns null, which VideoType.put()
     * treats as a client error.
     */
    private Bundle requestWithRetries(String urlString) {
        Bundle results = null;
        final int maxTries = 3;
        int tryNum = 0;
        while (results == null  &&  tryNum < maxTries) {
            try {
                results = request(urlString);
            }
            catch (SocketTimeoutException e) {
                Log.debug("SocketTimeoutException, retrying");
            }
            catch (UnknownHostException e) {
                Log.debug("UnknownHostException, retrying", e);
            }
            catch (UnsupportedEncodingException e) {
                Log.debug("UnsupportedEncodingException, retrying", e);
            }
            catch (IOException e) {
                Log.warn("IOException, retrying", e);
            }

            ++tryNum;
        }

        return results;
    }


    private Bundle request(String urlString) throws IOException {
        final URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // A connect taking over 5 s or a read stalling over 15 s throws SocketTimeoutException,
        // which requestWithRetries() retries.
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(15000);

        // Only POST and PUT enable output and write a body. Headers are added first because
        // opening the output stream connects, and request properties cannot be set after that.
        switch (_method) {
            case GET:
                urlConnection.setRequestMethod(_method.name());
                addHeaders(urlConnection);
                break;
            case POST:
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod(_method.name());
                addHeaders(urlConnection);
                addRequestBody(urlConnection);
                break;
            case PUT:
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod(_method.name());
                addHeaders(urlConnection);
                addRequestBody(urlConnection);
                break;
            case DELETE:
                urlConnection.setRequestMethod(_method.name());
                addHeaders(urlConnection);
                break;
            default:
                break;
        }

        Bundle resultsBundle = new Bundle();
        // Reading the status sends the request and waits for the response headers.
        resultsBundle.putString("MESSAGE", urlConnection.getResponseMessage());
        resultsBundle.putInt("CODE", urlConnection.getResponseCode());

        String contentEncoding = urlConnection.getContentEncoding();
        Log.debug("> response code=" + urlConnection.getResponseCode() + " content type="
                          + contentEncoding + " message=" + urlConnection.getResponseMessage());

        InputStream inputStream = null;
        // Bodies for 200 and 201 come from the input stream, and 204 has none. Any other status
        // reads the error stream, which may be null, and then RESULT is absent.
        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
                || urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
            inputStream = urlConnection.getInputStream();
        }
        else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            inputStream = null;
        }
        else {
            inputStream = urlConnection.getErrorStream();
        }

        if (inputStream != null) {

            // The body is decompressed only when the server labels it exactly "gzip".
            if (contentEncoding != null && contentEncoding.equals("gzip")) {
                // Wrap in gzip decompressor
                inputStream = new GZIPInputStream(inputStream);
            }

            // readLine() drops line breaks, so a multi-line body is joined into one line;
            // available() serves only as an initial capacity hint.
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder buffer = new StringBuilder(inputStream.available());
            String line;
            while ((line = in.readLine()) != null) {
                buffer.append(line);
            }

            Log.debug("> response=" + buffer.toString());
            resultsBundle.putString("RESULT", buffer.toString());
        }

        return resultsBundle;
    }

    /**
     * Appends each parameter as key=value, with the value URL-encoded as UTF-8. For a = "x y" and
     * b = 1, url becomes url?a=x+y&b=1, in either order. Empty params leave the URL unchanged.
     */
    private String addURLParams(String url) {
        try {
            boolean hasParams = !_params.isEmpty();
            if (hasParams) {
                url += "?";
                for (Map.Entry<String, Object> entry : _params.entrySet()) {
                    String param = entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "UTF-8");
                    if (!url.endsWith("?")) {
                        url += "&" + param;
                    }
                    else {
                        url += param;
                    }
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            Log.debug("UnsupportedEncodingException", e);
        }
        return url;
    }

    /**
     * Writes the params as one UTF-8 JSON object, where a JSONObject value is nested rather than
     * turned into a string. No body is written when params is empty.
     */
    private void addRequestBody(HttpURLConnection urlConnection) throws IOException {
        try {
            boolean hasParams = !_params.isEmpty();
            if (hasParams) {
                JSONObject json = new JSONObject();
                for (Map.Entry<String, Object> entry : _params.entrySet()) {
                    Object value = entry.getValue();
                    json.put(entry.getKey(), value);
                }

                Log.debug("> request body: " + json.toString());

                OutputStream out = urlConnection.getOutputStream();
                out.write(json.toString().getBytes("UTF-8"));
                out.flush();
                out.close();
            }
        }
        catch (JSONException e) {
            Log.error("JSONException", e);
        }
    }

    /**
     * addRequestProperty adds to any existing values rather than replacing them, and it must run
     * before the connection is opened.
     */
    private void addHeaders(HttpURLConnection urlConnection) {
        String headerDebug = "> request headers:";
        for (Map.Entry<String, String> header : _headers.entrySet()) {
            headerDebug += " " + header.getKey() + "=" + header.getValue();
            urlConnection.addRequestProperty(header.getKey(), header.getValue());
        }

        Log.debug(headerDebug);
    }
}
