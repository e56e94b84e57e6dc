/*
 * Fetches an unknown path from a local MetaServer through PlatformHttpConnection with an empty
 * header map, and checks that a 404 answer still carries its status, an application/json header
 * value and the exact JSON error body decoded as UTF-8.
 */
package co.prisator.hbmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.prisator.stubs.server.MetaServer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native library's HTTP fetch against the server stub. */
@RunWith(RobolectricTestRunner.class)
public class PlatformHttpConnectionTest {
    @Test
    public void errorStatusComesBackWithItsBodyAndHeaders() throws Exception {
        // Port 0 asks for any free port, and the URL is built from getPort; the finally block
        // stops the server even when an assertion fails.
        MetaServer server = MetaServer.start(0);
        try {
            HttpResponse response = new PlatformHttpConnection("http://127.0.0.1:" + server.getPort() + "/meta/NONE").download(new HashMap<String, String>());
            assertEquals(404, response.getHttpCode());
            assertTrue(response.getHeaders().containsValue("application/json"));
            assertEquals("{\"error\": {\"code\": \"NOT_FOUND\"}}", new String(response.getBody(), StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }
}
