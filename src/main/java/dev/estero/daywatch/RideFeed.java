/*
 * Reads VargPilot's local feed on this phone: newline-delimited JSON in UTF-8 over a plain socket to
 * 127.0.0.1 port 8080. start connects on the feed's own thread and sends one line
 * {"subscribe":[...]} naming the paths RideState reads. The server's {"subscribed":[...]} answer is
 * reported as the status "Subscribed", and each later line is a flat JSON object whose members are
 * passed on one by one as path and value. Every other outcome ends the feed with a status text,
 * which RideState shows as "PILOT  /  <TEXT>". Callbacks come from the feed's thread, so
 * RideActivity posts them to the main thread itself. close ends it all: after it returns no
 * callback is made, and closing the socket unblocks a read in progress.
 */
package dev.estero.daywatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

final class RideFeed {
    interface Listener { void onStatus(String text); void onValue(String source, Object value); }
    /** The port is VargPilot's, fixed, and named in the Source dialog; there is no setting. */
    private static final int PORT = 8080, CONNECT_MS = 2000;
    private static final String[] PATHS = {RideState.SPEED, RideState.RPM, RideState.MODE,
        RideState.RANGE, RideState.POWER, RideState.PCT, RideState.UNITS, RideState.READY,
        RideState.DRIVE};
    private final Listener listener;
    private final Socket socket = new Socket();
    private boolean closed;

    RideFeed(Listener listener) { this.listener = listener; }

    /** Network I/O may not run on the main thread, so the whole exchange lives on a daemon thread. */
    void start() {
        Thread thread = new Thread(this::run, "RideFeed");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Takes the same lock as the callbacks, so once it returns none is in flight or still to come.
     * The socket is closed outside the lock; the blocked read then fails and the thread ends quietly.
     */
    void close() {
        synchronized (this) { closed = true; }
        try { socket.close(); } catch (IOException ignored) {}
    }

    private synchronized void status(String text) { if (!closed) listener.onStatus(text); }
    private synchronized void value(String path, Object value) { if (!closed) listener.onValue(path, value); }

    private void run() {
        // Loopback only: the feed is on the same phone, and a short timeout keeps "Connecting" brief.
        try { socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), CONNECT_MS); }
        catch (IOException e) { status("No feed on port " + PORT); close(); return; }
        try {
            OutputStream out = socket.getOutputStream();
            String subscribe = new JSONObject().put("subscribe", new JSONArray(Arrays.asList(PATHS))) + "\n";
            out.write(subscribe.getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Anything but a subscribed answer, including the server hanging up, is a refusal.
            String line = in.readLine();
            if (line == null || !new JSONObject(line).has("subscribed")) { status("Refused"); return; }
            status("Subscribed");
            while ((line = in.readLine()) != null) {
                JSONObject update = new JSONObject(line);
                for (Iterator<String> names = update.keys(); names.hasNext(); ) {
                    String path = names.next();
                    // Only plain readings go on; null and nested objects or arrays are skipped, so
                    // RideState never sees JSONObject.NULL or a container.
                    Object item = update.get(path);
                    if (item instanceof Number || item instanceof Boolean || item instanceof String) value(path, item);
                }
            }
            status("Feed closed");
        } catch (IOException | JSONException e) {
            // A broken line or a dropped socket ends the feed; after close() this status is swallowed.
            status("Feed lost");
        } finally { close(); }
    }
}
