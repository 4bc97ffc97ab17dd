/*
 * Runs the Observe service end to end and reads it back through its dashboard over the overlay
 * network. The test gives a GATT-connected device the full VIN as its name, sets that VIN as
 * pending, and starts the service. Once the worker's link check reports a full match, it hands one
 * scan result to every callback registered on the service's scanner. It then makes real HTTP
 * requests to Gate and checks the PIN challenge, the page, the JSON status built from that
 * sighting, the icon, and the lockout after wrong PINs. The service is ended in a finally block.
 */
package dev.estero.daywatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/**
 * The dashboard as a Tailscale peer sees it while a Bluetooth test runs. Gate binds the overlay
 * address, so this runs inside the namespace of stubs/tailscale.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    static final String VIN = "1ABCDEFGH12345678";

    @Test public void dashboardServesTheRunningTestBehindThePin() throws Exception {
        Phone.boot();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        BluetoothManager bm = app.getSystemService(BluetoothManager.class);
        shadowOf(bm.getAdapter()).setEnabled(true);
        // The bike is linked over GATT and advertises its VIN as its name.
        BluetoothDevice bike = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(bike).setName(VIN);
        shadowOf(bm).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, bike);

        // Set before the service is built, because Observe reads this static field when it starts.
        Observe.pending = VIN;
        Observe observe = Robolectric.buildService(Observe.class).create().startCommand(0, 1).get();
        try {
            // Observe.status is the failure message, so a Gate that never started reports why.
            assertNotNull(Observe.status, observe.gate);
            await("the GATT link check", () -> "Full VIN match".equals(observe.radio.link));
            // The clock moves 2 s, and the sighting is stamped 1 s before the new time, so the
            // report reads "latest 1s ago".
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            byte[] name = VIN.getBytes(StandardCharsets.US_ASCII), record = new byte[name.length + 2];
            // An advertising record with one AD structure: a length byte covering the type and the
            // name, type 0x09 (complete local name), then the ASCII VIN.
            record[0] = (byte) (name.length + 1); record[1] = 0x09;
            System.arraycopy(name, 0, record, 2, name.length);
            ScanResult seen = new ScanResult(bike, ScanRecord.parseFromBytes(record), -61,
                    SystemClock.elapsedRealtimeNanos() - 1_000_000_000L);
            // Calls every registered scan callback with the same result, as if a scan had
            // delivered it.
            for (ScanCallback callback : shadowOf(observe.scanner).getScanCallbacks())
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen);
            String host = Phone.OVERLAY + ":8788";
            await("Gate on " + host + " (run inside stubs/tailscale.sh's namespace)", () -> observe.gate.address.equals("http://" + host));

            // With no Authorization header the status code is 401.
            assertEquals(401, get(host, "/", null).getResponseCode());
            HttpURLConnection page = get(host, "/", observe.gate.pin);
            assertEquals(200, page.getResponseCode());
            assertEquals(AndroidVpn.page(app), text(page.getInputStream()));
            JSONObject status = new JSONObject(text(get(host, "/status", observe.gate.pin).getInputStream()));
            assertEquals("Full VIN match", status.getString("link"));
            // The one result above shows up as one sighting carrying its -61 dBm RSSI.
            assertEquals(1, status.getInt("sightings"));
            assertEquals(-61, status.getInt("rssi_dbm"));
            assertTrue(status.getString("report").contains("Matching name observations (max 1/s): 1 | latest 1s ago | last RSSI -61 dBm"));
            assertTrue(status.getString("report").contains("FIRST_MATCHING_BROADCAST"));
            // The icon is fetched without a PIN and still comes back as a PNG.
            HttpURLConnection icon = get(host, "/icon-192.png", null);
            assertEquals(200, icon.getResponseCode());
            assertEquals("image/png", icon.getContentType());

            // Picks a six-digit PIN that is certain to differ from the real one.
            String wrong = observe.gate.pin.equals("000000") ? "111111" : "000000";
            // Five wrong PINs each get 401, and then even the right PIN gets 429 with a retry time
            // in the error body.
            for (int i = 0; i < 5; i++) assertEquals(401, get(host, "/status", wrong).getResponseCode());
            HttpURLConnection locked = get(host, "/status", observe.gate.pin);
            assertEquals(429, locked.getResponseCode());
            assertTrue(text(locked.getErrorStream()).contains("retry_after_seconds"));
        } finally {
            // Ends the service whether or not an assertion failed.
            observe.end("USER_STOP", "Stopped.");
        }
    }

    /** Lets the worker's link check and Gate's thread run, feeding their posts to the main looper. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Counted in real sleeps: Robolectric's clocks stand still unless the test moves them.
        for (int tries = 0; !done.getAsBoolean(); tries++, Thread.sleep(50)) {
            // 300 tries with 50 ms sleeps allows roughly 15 s of waiting before the test fails.
            assertTrue("timed out waiting for " + what, tries < 300);
            // Runs the posts that the worker and Gate threads queued for the main looper, which
            // the done check may depend on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Only configures the request; the first getResponseCode or getInputStream call sends it. The
     * Basic credentials are the user "watch" with the given PIN.
     */
    static HttpURLConnection get(String host, String path, String pin) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + path).openConnection();
        if (pin != null) c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString(("watch:" + pin).getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    /**
     * Reads the whole body as UTF-8 and closes the stream.
     */
    static String text(InputStream in) throws Exception {
        try (in) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }
}
