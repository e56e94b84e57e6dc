/*
 * Contract for an HTTP fetch implemented in Java, since it has no native proxy. download takes
 * request headers as a single-valued map and returns the status, headers and body. An asynchronous
 * request returns an empty body.
 */
package co.prisator.hbmx;

import java.util.HashMap;

public abstract class HttpConnectionIntf {
    /**
     * Downloads URL and fills the response structure with headers and content from the download.
     *
     * @param headers
     *            A map of headers {header, value}. Currently we do not support
     *            multiple values for the same header
     * @return A HttpResponse structure filled with the header's status and if
     *         it is being performed asynchronously then response.body is empty.
     */
    public abstract HttpResponse download(HashMap<String, String> headers);
}
