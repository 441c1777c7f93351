/*
 * Tests how HttpFetcher reports failed requests: after the IOException, a caller reads the cause
 * from the static fields errorCode, errorMessage and errorUrl. One test needs no server, and the
 * other runs a local HTTP server that sends an NG reply.
 */
package ralrarex.android.data;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HttpFetcherTest {
    @Test
    public void registrationIsRefusedByTheLicenceCheck() {
        try {
            // Nothing is expected to answer on port 9 of loopback, yet the test expects the
            // licence refusal's code -1 and message, not a network error.
            HttpFetcher.fetch("http://127.0.0.1:9/regist.php", null, true);
            fail();
        } catch (IOException e) {
            assertEquals(-1, HttpFetcher.errorCode);
            assertEquals("认证失败。", HttpFetcher.errorMessage);
        }
    }

    @Test
    public void ngReplyGivesTheServerCodeAndMessage() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // The reply is a status line, a code line and a message whose pieces are split by "|",
            // in Shift_JIS, so the fetcher must decode in that charset and turn each "|" into a
            // line break.
            byte[] body = "NG\n12\n容量不足|時間をおいて再度".getBytes("Shift_JIS");
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/save.php?a=1";
        try {
            HttpFetcher.fetch(url, "x=1".getBytes(), true);
            fail();
        } catch (IOException e) {
            assertEquals(12, HttpFetcher.errorCode);
            assertEquals("容量不足\n時間をおいて再度", HttpFetcher.errorMessage);
            // errorUrl keeps the whole URL, query included.
            assertEquals(url, HttpFetcher.errorUrl);
        } finally {
            // The server stops in finally, so a failed assertion does not leave its thread
            // running.
            server.stop(0);
        }
    }
}
