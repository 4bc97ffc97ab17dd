/*
 * Starts a real Gate on the overlay address before each test and closes it after. The tests send
 * raw HTTP/1.1 through sockets, so they can set the local address, send repeated headers and read
 * whatever comes back until Gate closes the connection. The checks cover which paths and methods
 * get 200, 401, 403, 404 or 429, and when no reply comes at all. They also cover the PIN lockout
 * and its reset, and the static overlay and accept predicates. The last test checks that a
 * supplier giving a non-overlay address leaves Gate waiting.
 */
package dev.estero.daywatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * The dashboard's door. Gate binds the overlay address, which the run's network namespace carries
 * (stubs/tailscale.sh); outside it these tests fail saying so.
 */
public class GateTest {
    static final String HOST = Phone.OVERLAY + ":8788";
    /**
     * Whole header lines ending in CRLF, so they can be appended to a request or to each other.
     */
    static final String OK = auth("123456"), WRONG = auth("654321");
    Gate gate;

    static String auth(String pin) {
        return "Authorization: Basic " + Base64.getEncoder()
                .encodeToString(("watch:" + pin).getBytes(StandardCharsets.UTF_8)) + "\r\n";
    }

    @Before
    public void open() throws Exception {
        // The arguments are an address supplier, the page HTML, the PIN and the served assets,
        // here only the manifest.
        gate = new Gate(() -> address(Phone.OVERLAY), "<p>page</p>", "123456",
                Map.of("manifest.webmanifest", "{\"name\":\"Stag\"}".getBytes(StandardCharsets.UTF_8)));
        gate.start();
        // Polls up to 100 × 50 ms = 5 s for Gate to bind and publish its URL.
        for (int i = 0; i < 100 && !gate.address.startsWith("http://"); i++) Thread.sleep(50);
        assertEquals("run inside the stag namespace (stubs/tailscale.sh)", "http://" + HOST, gate.address);
    }

    @After
    public void close() { gate.close(); }

    static InetAddress address(String name) {
        // Wraps the checked exception so the lookup can run inside Gate's address supplier lambda.
        try { return InetAddress.getByName(name); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** One request from the given local address; what came back before the Gate closed. */
    static String send(String from, String request) throws Exception {
        try (Socket socket = new Socket()) {
            // The local address is bound before connecting, which sets the peer address Gate sees.
            socket.bind(new InetSocketAddress(from, 0));
            socket.connect(new InetSocketAddress(Phone.OVERLAY, 8788), 2000);
            socket.setSoTimeout(5000);
            // The extra CRLF ends the header block, since every header string already ends in one.
            socket.getOutputStream().write((request + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            // Reads until Gate closes the socket; if Gate drops the connection without a reply
            // this is the empty string.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String get(String path, String headers) throws Exception {
        // The Host header names the overlay host and port, so only the headers passed in change
        // between cases.
        return send(Phone.OVERLAY, "GET " + path + " HTTP/1.1\r\nHost: " + HOST + "\r\n" + headers);
    }

    @Test
    public void servesPageStatusAndAssetsOnlyToTheOverlayHost() throws Exception {
        String page = get("/", OK);
        assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(page.contains("Content-Type: text/html; charset=utf-8\r\n"));
        assertTrue(page.endsWith("\r\n\r\n<p>page</p>"));
        // The status body is the gate's json field as it stands when the request arrives.
        gate.json = "{\"mph\":12}";
        // An Origin header that names the gate's own host is accepted.
        assertTrue(get("/status", OK + "Origin: http://" + HOST + "\r\n").endsWith("\r\n\r\n{\"mph\":12}"));
        // Assets need no PIN so the browser can install the page; only the ones given are served.
        String manifest = get("/manifest.webmanifest", "");
        assertTrue(manifest.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(manifest.contains("Content-Type: application/manifest+json; charset=utf-8\r\n"));
        // A path outside the asset map gets 404 even though assets need no PIN.
        assertTrue(get("/sw.js", "").startsWith("HTTP/1.1 404 "));
        // Paths are matched exactly, so a query string, another file name or dot segments all get
        // 404 even with the right PIN.
        for (String other : new String[]{"/status?x=1", "/index.html", "/../status"})
            assertTrue(other, get(other, OK).startsWith("HTTP/1.1 404 "));
        assertTrue(send(Phone.OVERLAY, "POST / HTTP/1.1\r\nHost: " + HOST + "\r\n" + OK)
                .startsWith("HTTP/1.1 404 "));

        String missing = get("/status", "");
        assertTrue(missing.startsWith("HTTP/1.1 401 "));
        assertTrue(missing.contains("WWW-Authenticate: Basic realm=\"Stag\"\r\n"));
        // A page elsewhere (DNS rebinding, cross-site fetches, request bodies) is refused.
        for (String bad : new String[]{"Origin: http://evil.example\r\n",
                "Sec-Fetch-Site: cross-site\r\n", "Content-Length: 2\r\n",
                "Transfer-Encoding: chunked\r\n"})
            assertTrue(bad, get("/status", OK + bad).startsWith("HTTP/1.1 403 "));
        // A Host header other than the overlay host gets 403 even with a valid PIN.
        assertTrue(send(Phone.OVERLAY, "GET /status HTTP/1.1\r\nHost: localhost:8788\r\n" + OK)
                .startsWith("HTTP/1.1 403 "));
        // A repeated header, or a peer off the overlay, gets no answer at all.
        assertEquals("", get("/status", OK + OK));
        // The peer here is bound to loopback, so the connection comes from outside the overlay.
        assertEquals("", send("127.0.0.1", "GET /status HTTP/1.1\r\nHost: " + HOST + "\r\n" + OK));
    }

    /**
     * After 4 wrong PINs and one missing header, the right PIN still gets 200 and resets the
     * count. The next 5 misses lock the door, which 423 and 424 show covers the page but not
     * assets.
     */
    @Test
    public void fiveWrongPinsLockTheDoorForAMinute() throws Exception {
        // A missing header is not a guess, and a right PIN forgives earlier misses.
        for (int i = 0; i < 4; i++) assertTrue(get("/status", WRONG).startsWith("HTTP/1.1 401 "));
        assertTrue(get("/status", "").startsWith("HTTP/1.1 401 "));
        assertTrue(get("/status", OK).startsWith("HTTP/1.1 200 "));
        for (int i = 0; i < 5; i++) assertTrue(get("/status", WRONG).startsWith("HTTP/1.1 401 "));
        String locked = get("/status", OK);
        assertTrue(locked, locked.startsWith("HTTP/1.1 429 "));
        assertTrue(locked, locked.endsWith("\r\n\r\n{\"retry_after_seconds\":60}"));
        assertTrue(get("/", OK).startsWith("HTTP/1.1 429 "));
        assertTrue(get("/manifest.webmanifest", "").startsWith("HTTP/1.1 200 "));
    }

    @Test
    public void servesOnlyBetweenOverlayAddresses() throws Exception {
        InetAddress self = address(Phone.OVERLAY);
        assertTrue(Gate.overlay(address("100.64.0.0")) && Gate.overlay(address("100.127.255.255")));
        for (String off : new String[]{"100.63.255.255", "100.128.0.0", "10.100.7.7", "fd7a:115c:a1e0::7"})
            assertFalse(off, Gate.overlay(address(off)));
        assertTrue(Gate.accept(self, self, address("100.90.1.2")));
        // The same three addresses with the second and third swapped are refused, so the argument
        // order matters.
        assertFalse(Gate.accept(self, address("100.90.1.2"), self));
        assertFalse(Gate.accept(self, self, address("192.168.1.9")));
        // Also refused when the first two addresses are off the overlay.
        assertFalse(Gate.accept(address("192.168.1.9"), address("192.168.1.9"), self));
        // Without an overlay address the Gate waits instead of binding anywhere else.
        gate.close();
        // This constructor takes no asset map, and its supplier only ever gives a private LAN
        // address.
        gate = new Gate(() -> address("192.168.1.9"), "", "123456");
        gate.start();
        // Polls up to 100 × 20 ms for the address text to leave its "Starting" state.
        for (int i = 0; i < 100 && gate.address.startsWith("Starting"); i++) Thread.sleep(20);
        assertEquals("Waiting for Tailscale · check VPN", gate.address);
    }
}
