package dev.estero.daywatch;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** PIN-protected HTTP service reachable only between Tailscale overlay addresses. */
public final class Gate {
    /**
     * Only these names are ever served as assets, and only when publicFiles also holds bytes for
     * the name.
     */
    static final String[] FILES = {
        "manifest.webmanifest", "sw.js", "apple-touch-icon.png",
        "icon-192.png", "icon-512.png"
    };
    interface Vpn { InetAddress current(); }
    /**
     * address is a readable status line written by loop and close; json is read fresh on every
     * authorized /status request.
     */
    public volatile String address = "Starting…", json = "{}";
    public final String pin;
    private static final int PORT = 8788;
    private final Vpn vpn;
    private final String basic;
    private final String pageBody;
    private final Map<String, byte[]> publicFiles;
    /**
     * Holds the current listening socket so close, called from another thread, can unblock a
     * pending accept.
     */
    private volatile ServerSocket server;
    private volatile boolean closed;
    /**
     * blockedUntil is a System.nanoTime instant, with zero meaning no lockout; misses counts wrong
     * credentials and strikes picks the next lockout length; only the loop thread touches them
     * because handle runs serially.
     */
    private long blockedUntil;
    private int misses, strikes;

    public Gate(Vpn vpn, String pageBody, String pin) {
        this(vpn, pageBody, pin, Collections.emptyMap());
    }
    public Gate(Vpn vpn, String pageBody, String pin,
                Map<String, byte[]> publicFiles) {
        this.publicFiles = publicFiles;
        this.vpn = vpn; this.pageBody = pageBody;
        // The PIN must be exactly six ASCII digits; null or anything else makes construction fail.
        if (pin == null || !pin.matches("[0-9]{6}"))
            throw new IllegalArgumentException("PIN unavailable");
        this.pin = pin;
        // Precomputed expected header, so PIN 123456 expects "Basic " followed by the Base64 of
        // "watch:123456", compared as a whole string.
        basic = "Basic " + Base64.getEncoder()
            .encodeToString(bytes("watch:" + pin));
    }
    public void start() { new Thread(this::loop, "Stag-VPN").start(); }
    public void close() {
        // closed is set first so loop and handle see the stop, then closing the socket makes a
        // blocked accept throw instead of waiting out its 4 s timeout.
        closed = true; ServerSocket parked = server;
        if (parked != null) try { parked.close(); } catch (IOException ignored) {}
        address = "Stopped";
    }
    private static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
    /** True for IPv4 addresses in the 100.64.0.0/10 shared range used by Tailscale. */
    static boolean overlay(InetAddress value) {
        if (!(value instanceof Inet4Address)) return false;
        byte[] b = value.getAddress();
        // Needs first octet 100 and top two bits of the second octet equal to 01: 100.101.x.x
        // passes (101 & 0xc0 = 64), while 100.128.x.x fails (128 & 0xc0 = 128).
        return b[0] == 100 && (b[1] & 0xc0) == 64;
    }
    InetAddress local() {
        InetAddress tailscale = vpn.current();
        // Null when no address or a non-overlay one is reported, which makes loop show a waiting
        // status and retry.
        return overlay(tailscale) ? tailscale : null;
    }
    static boolean accept(InetAddress wanted, InetAddress bound,
                          InetAddress peer) {
        // Serves only when the wanted address is overlay, the socket's local end is that same
        // address, and the remote peer is overlay too.
        return overlay(wanted) && wanted.equals(bound) && overlay(peer);
    }
    private void loop() {
        while (!closed) {
            // The label lets the no-address case leave the try, closing the unbound socket, and
            // fall through to the 2.5 s sleep and retry.
            serve:
            try (ServerSocket parked = new ServerSocket()) {
                // Published before the closed check so a concurrent close either sees this socket
                // or is seen here.
                server = parked;
                if (closed) break;
                InetAddress bind = local();
                if (bind == null) {
                    address = "Waiting for Tailscale · check VPN"; break serve;
                }
                parked.setReuseAddress(true);
                parked.bind(new InetSocketAddress(bind, PORT), 4);
                // The 4 s accept timeout lets the inner loop recheck closed and the VPN address
                // even when no client connects.
                parked.setSoTimeout(4000);
                String host = bind.getHostAddress() + ":" + PORT;
                address = "http://" + host;
                // Exits when stopped, when close shut the socket, or when the overlay address
                // changes; the outer loop then rebinds after its sleep.
                while (!closed && !parked.isClosed() && bind.equals(local())) {
                    Socket client;
                    try { client = parked.accept(); }
                    catch (SocketTimeoutException expected) { continue; }
                    catch (IOException dropped) { continue; }
                    try (client) {
                        // Rechecked because the address may have changed while accept was blocked.
                        if (closed || !bind.equals(local())) continue;
                        if (!accept(bind, client.getLocalAddress(),
                            client.getInetAddress())) continue;
                        client.setSoTimeout(2500); handle(client, host);
                    } catch (IOException dropped) {
                        // A failed client connection leaves the listener running.
                    }
                }
            } catch (Exception dormant) {
                // Bind errors and any other failure land here; the outer loop sleeps 2.5 s and
                // tries again.
                address = "VPN address unavailable. Retrying…";
            }
            if (closed) break;
            try { Thread.sleep(2500); } catch (InterruptedException ended) { break; }
        }
        address = "Stopped";
    }
    private static boolean same(String left, String right) {
        // MessageDigest.isEqual compares the byte arrays in constant time.
        return MessageDigest.isEqual(bytes(left), bytes(right));
    }
    private void handle(Socket client, String host) throws IOException {
        var input = new BufferedInputStream(client.getInputStream());
        StringBuilder request = new StringBuilder();
        // The 3 s budget is only checked after a byte arrives; a silent client is cut off by the
        // 2.5 s socket timeout instead.
        long started = System.nanoTime(), deadline = 3_000_000_000L;
        while (true) {
            int next = input.read();
            // End of stream, more than 8192 chars, or an exceeded budget drops the connection
            // without any reply.
            if (next < 0 || request.length() > 8192 || System.nanoTime() - started > deadline) return;
            request.append((char) next); int n = request.length();
            // Reading stops at the blank line that ends the headers; any body is never read, and
            // each byte becomes one char.
            if (next == '\n' && n >= 4 && request.substring(n - 4).equals("\r\n\r\n")) break;
        }
        String[] lines = request.toString().split("\r\n");
        if (lines.length < 2) return;
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Names are lowercased; a line without a name before its colon, or a repeated header
            // name (put returns the old value), closes the connection silently.
            if (colon < 1 || headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
                                         lines[i].substring(colon + 1).trim()) != null) return;
        }
        // The request line must match exactly: GET, no query string, HTTP/1.0 or 1.1.
        boolean page = lines[0].matches("GET / HTTP/1[.][01]");
        String asset = null;
        for (String file : FILES) if (lines[0].equals("GET /" + file + " HTTP/1.1")
            || lines[0].equals("GET /" + file + " HTTP/1.0")) asset = file;
        boolean status = lines[0].matches("GET /status HTTP/1[.][01]");
        if (!page && asset == null && !status) { reply(client, "404 Not Found", "{}", false); return; }
        String origin = headers.get("origin");
        if (!host.equals(headers.get("host")) || origin != null && !origin.equals("http://" + host)
            || "cross-site".equals(headers.get("sec-fetch-site"))
            || headers.containsKey("transfer-encoding")
            || !"0".equals(headers.getOrDefault("content-length", "0"))) {
            reply(client, "403 Forbidden", "{}", false); return;
        }
        if (asset != null) {
            byte[] body = publicFiles.get(asset);
            if (body == null) { reply(client, "404 Not Found", "{}", false); return; }
            // The type comes from the extension; anything that is neither png nor js is sent as
            // the manifest.
            String type = asset.endsWith(".png") ? "image/png"
                : asset.endsWith(".js") ? "text/javascript; charset=utf-8"
                : "application/manifest+json; charset=utf-8";
            if (!closed) send(client, "200 OK", body, type);
            return;
        }
        long now = System.nanoTime();
        // Subtracting instead of comparing keeps the test correct across nanoTime wraparound.
        if (blockedUntil != 0 && now - blockedUntil < 0) {
            // Rounds up to whole seconds, so 1.2 s remaining reports 2.
            long wait = (blockedUntil - now + 999_999_999) / 1_000_000_000;
            reply(client, "429 Too Many Requests", "{\"retry_after_seconds\":" + wait + "}", false);
            return;
        }
        if (!same(basic, headers.getOrDefault("authorization", ""))) {
            // A missing header is not counted, so only the fifth wrong credential starts a
            // lockout.
            if (headers.containsKey("authorization") && ++misses >= 5) {
                // Lockouts last 60 s, then 300 s, then 900 s from then on, since strikes is capped
                // at 2.
                long delay = strikes == 0 ? 60 : strikes == 1 ? 300 : 900;
                strikes = Math.min(2, strikes + 1);
                blockedUntil = now + delay * 1_000_000_000L; misses = 0;
            }
            reply(client, "401 Unauthorized", "{}", false); return;
        }
        // One correct login clears the miss count, the strike level and any lockout.
        misses = 0; strikes = 0; blockedUntil = 0;
        if (!closed) reply(client, "200 OK", page ? pageBody : json, page);
    }
    private static void reply(Socket client, String status, String body,
                              boolean page) throws IOException {
        send(client, status, bytes(body),
            (page ? "text/html" : "application/json") + "; charset=utf-8");
    }
    private static void send(Socket client, String status, byte[] data,
                             String type) throws IOException {
        // Only a 401 adds WWW-Authenticate so browsers prompt for credentials; Connection: close
        // matches the single request handled per socket.
        String head = "HTTP/1.1 " + status + "\r\nConnection: close\r\n"
            + "Cache-Control: no-store\r\n"
            + (status.startsWith("401") ? "WWW-Authenticate: Basic realm=\"Stag\"\r\n" : "")
            + "Content-Security-Policy: default-src 'none'; connect-src 'self'; worker-src 'self'; manifest-src 'self'; img-src 'self' data:; script-src 'unsafe-inline'; style-src 'unsafe-inline'; frame-ancestors 'none'; base-uri 'none'\r\n"
            + "Referrer-Policy: no-referrer\r\nX-Content-Type-Options: nosniff\r\n"
            + "Content-Type: " + type + "\r\n"
            + "Content-Length: " + data.length + "\r\n\r\n";
        var out = client.getOutputStream();
        out.write(bytes(head)); out.write(data); out.flush();
    }
}
