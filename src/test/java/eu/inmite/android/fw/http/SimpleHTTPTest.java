/*
 * Runs SimpleHTTP against an in-process JDK HttpServer on a free loopback port to check cookie
 * handling and default headers end to end. The handler records each request's Cookie and
 * device-name headers in arrival order and always answers 200 "ok" with a session cookie, so the
 * test can compare what the first and second requests carried. startServer and stopServer bracket
 * each test, and stopServer also clears the JVM-wide default CookieHandler so that the test's
 * cookie manager does not carry into other tests.
 */
package eu.inmite.android.fw.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import eu.inmite.android.fw.http.compat.CookieManager;
import eu.inmite.android.fw.http.compat.CookieStoreImpl;
import eu.inmite.android.fw.http.compat.HttpCookie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimpleHTTPTest {

    private HttpServer mServer;
    private String mBaseUrl;
    /**
     * One entry per request in arrival order; getFirst adds null when the header was absent.
     */
    private final List<String> mCookieHeaders = new ArrayList<>();
    private final List<String> mDeviceHeaders = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into mBaseUrl after start.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mCookieHeaders.add(exchange.getRequestHeaders().getFirst("Cookie"));
                mDeviceHeaders.add(exchange.getRequestHeaders().getFirst("X-DalbeniaTv-Device-Name"));
                // Set on every response, so the first response stores it and the second request
                // must send it.
                exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
                byte[] body = "ok".getBytes("UTF-8");
                // The declared length must match the bytes written, since a fixed content length
                // is sent.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
        CookieHandler.setDefault(null);
    }

    @Test
    public void sendsCookiesAndDefaultHeadersAndStoresCookiesTheServerSets() {
        // set up as ServerApiService does: its own store behind the cookie manager, the access token as a cookie
        CookieStoreImpl store = new CookieStoreImpl();
        SimpleHTTP.setCookieHandler(new CookieManager(store, null));
        HttpCookie token = new HttpCookie("access_token", "tok1");
        // A max age just under a day keeps the token valid for the whole test, and a domain and
        // path matching the loopback server make it apply to every path there; version 0 sends it
        // as plain name=value.
        token.setMaxAge(24 * 3600 - 1);
        token.setPath("/");
        token.setDomain("127.0.0.1");
        token.setSecure(false);
        token.setVersion(0);
        // Stored under /api, but with path / it also matches /api/channels, /api/epg and, below,
        // /other.
        store.add(URI.create(mBaseUrl + "/api"), token);
        SimpleHTTP.setDefaultHttpHeader("X-DalbeniaTv-Device-Name", "robo");

        SimpleHTTP.HttpResult first = SimpleHTTP.openUrl(mBaseUrl + "/api/channels");
        assertTrue(first.isOK());
        first.close();
        SimpleHTTP.HttpResult second = SimpleHTTP.openUrl(mBaseUrl + "/api/epg");
        assertTrue(second.isOK());
        second.close();

        // The first request carries only the stored token, because the server's cookie arrives
        // with the first response.
        assertEquals("access_token=tok1", mCookieHeaders.get(0));
        assertEquals("robo", mDeviceHeaders.get(0));
        // the cookie the server set is stored and sent with the next request
        assertEquals("access_token=tok1; session=abc", mCookieHeaders.get(1));
        // A URI outside /api still gets both cookies because both have path /; the server's cookie
        // comes second.
        List<HttpCookie> stored = store.get(URI.create(mBaseUrl + "/other"));
        assertEquals(2, stored.size());
        assertEquals("abc", stored.get(1).getValue());
    }
}
