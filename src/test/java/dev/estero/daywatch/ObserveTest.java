/*
 * The Bluetooth test job as the main screen starts it: the Observe service with a pending VIN,
 * shadowed scan results and connected devices for discovery, the name-filtered scan and the link
 * checks, and shadowed GATT notifications for a battery check and a telemetry capture. Both end
 * by reading latest.csv. Gate runs too; without the overlay address it only retries its bind.
 */
package dev.estero.daywatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ObserveTest {
    static final String VIN = "1ABCDEFGH12345678";
    Application app;
    BluetoothAdapter adapter;
    BluetoothDevice bike;
    Observe observe;

    @Before public void phone() throws Exception {
        keystore.AndroidKeyStore.register();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsLeExtendedAdvertisingSupported(true);
        bike = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bike).setName(VIN);
    }

    void start() {
        Observe.pending = VIN;
        observe = Robolectric.buildService(Observe.class).create().startCommand(0, 1).get();
        assertSame(Observe.status, observe, Observe.active);
    }

    @After public void stop() {
        if (observe != null) observe.end("DONE", "Done");
        Observe.active = null; Observe.pending = null; Observe.status = "Ready to observe";
    }

    // Runs the main looper through the given time, then lets the link read queued on the worker
    // post its result back and runs that too.
    void settle(long ms) throws Exception {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        observe.worker.submit(() -> {}).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    void connect() {
        shadowOf(app.getSystemService(BluetoothManager.class))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, bike);
    }

    // An advertisement whose complete local name is this (none for null), stamped at atMs.
    ScanResult seen(String name, long atMs) {
        byte[] text = name == null ? new byte[0] : name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[text.length + 2];
        record[0] = (byte) (text.length + 1); record[1] = 0x09;
        System.arraycopy(text, 0, record, 2, text.length);
        return new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"),
                ScanRecord.parseFromBytes(record), -60, atMs * 1_000_000);
    }

    ScanCallback scan() {
        assertEquals(1, shadowOf(observe.scanner).getScanCallbacks().size());
        return shadowOf(observe.scanner).getScanCallbacks().iterator().next();
    }

    List<String[]> csv() throws Exception {
        List<String> lines = Files.readAllLines(new File(app.getFilesDir(), Observe.FILE).toPath());
        assertEquals(Trace.HEADER.trim(), lines.get(0));
        return lines.stream().skip(1).map(line -> line.split(",", -1)).collect(Collectors.toList());
    }

    // The wanted events must appear in this order; heartbeats and other rows may come between.
    static void inOrder(List<String[]> rows, String... wanted) {
        int found = 0;
        for (String[] row : rows) if (found < wanted.length && row[2].equals(wanted[found])) found++;
        assertEquals(wanted[Math.min(found, wanted.length - 1)], wanted.length, found);
    }

    @Test public void discoveryThenNameFilterAndLinkChecks() throws Exception {
        start();
        settle(0);
        assertEquals("No active links", observe.radio.link);
        assertEquals("90 s discovery", Observe.status);
        ScanCallback discovery = scan();
        assertTrue(shadowOf(observe.scanner).getActiveScans().get(0).scanFilters().isEmpty());

        settle(2_000);
        long now = SystemClock.elapsedRealtime();
        discovery.onScanResult(0, seen(VIN, now - 1_500));
        discovery.onScanResult(0, seen(null, now));
        discovery.onScanResult(0, seen("VARG-345678", now));
        discovery.onScanResult(0, seen(VIN, observe.filteredAt - 1));   // before the scan began
        discovery.onScanResult(0, seen(VIN, now + 1));                  // in the future
        discovery.onBatchScanResults(List.of(seen(VIN, now - 1_000)));  // within a second
        assertEquals(6, observe.radio.reports);
        assertEquals(5, observe.radio.named);
        assertEquals(1, observe.radio.hints);
        assertEquals(2, observe.radio.badTimes);
        assertEquals(1, observe.trace.total);

        // The bike links while the survey runs; the 15 s pulse's link check finds it.
        connect();
        settle(13_000);
        assertEquals("Full VIN match", observe.radio.link);

        settle(75_000);
        assertEquals("Name filter active", Observe.status);
        ScanCallback filtered = scan();
        assertEquals(VIN, shadowOf(observe.scanner).getActiveScans().get(0).scanFilters().get(0).getDeviceName());
        now = SystemClock.elapsedRealtime();
        filtered.onScanResult(0, seen(VIN, now));
        assertEquals(2, observe.trace.total);
        assertEquals(6, observe.radio.reports);      // the survey counters stopped

        observe.end("DONE", "Done");
        assertEquals(null, Observe.active);
        List<String[]> rows = csv();
        inOrder(rows, "START", "SCAN_EXTENDED", "GATT_NO_ACTIVE_LINKS", "SEEN", "FIRST_MATCHING_BROADCAST",
                "HEARTBEAT", "GATT_FULL_VIN_MATCH", "SURVEY_END", "SCAN_EXTENDED", "SEEN", "DONE");
        String[] first = rows.stream().filter(row -> row[2].equals("SEEN")).findFirst().get();
        assertEquals("500", first[3]);   // advertisement_ms from the start
        assertEquals("-60", first[5]);
    }

    @Test public void batteryCheckThenTelemetryCapture() throws Exception {
        shadowOf(bike).setBondState(BluetoothDevice.BOND_BONDED);
        connect();
        // The bike's GATT table, one notifying characteristic a telemetry field; the first field
        // is also the battery check's.
        List<BluetoothGattCharacteristic> fields = new ArrayList<>();
        for (Telemetry.Field field : new Telemetry().fields) {
            fields.add(new BluetoothGattCharacteristic(field.characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
            new BluetoothGattService(field.service, 0).addCharacteristic(fields.get(fields.size() - 1));
        }
        shadowOf(bike).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattCharacteristic item : fields) {
                shadowOf(gatt).addDiscoverableService(item.getService());
                shadowOf(gatt).allowCharacteristicNotification(item);
            }
        });
        start();
        settle(0);
        assertEquals("Full VIN match", observe.radio.link);

        observe.checkBattery(80, false, false);
        BikeCheck check = observe.bike;
        assertEquals("Opening local client", check.status);
        BluetoothGatt gatt = shadowOf(bike).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(bike.getAddress());
        assertEquals("Waiting for battery update", check.status);
        check.onCharacteristicChanged(gatt, fields.get(Telemetry.LEVEL), new byte[] {0x34, 0x12});
        assertEquals("Sample saved", check.status);
        assertEquals(4660, check.raw);
        assertEquals(80, check.stock);
        observe.checkBattery(80, false, false);   // a second check within 30 s is refused
        assertSame(check, observe.bike);

        settle(30_000);
        observe.checkBattery(-1, true, false);
        check = observe.bike;
        gatt = shadowOf(bike).getBluetoothGatts().get(1);
        shadowOf(gatt).notifyConnection(bike.getAddress());
        assertEquals("Listening for telemetry", check.status);
        byte[] state = new byte[18];
        state[8] = 0x13;   // charging, plugged, on
        check.onCharacteristicChanged(gatt, fields.get(Telemetry.LEVEL), new byte[] {55, 0});
        check.onCharacteristicChanged(gatt, fields.get(Telemetry.STATE), state);
        assertEquals(Integer.valueOf(55), check.telemetry.soc);
        settle(30_000);
        assertEquals("Capture complete", check.status);

        // A completed capture can be extended to the hour-long window.
        observe.checkBattery(-1, true, true);
        assertTrue(observe.bike.telemetry.extended);

        observe.end("DONE", "Done");
        inOrder(csv(), "START", "GATT_FULL_VIN_MATCH", "LOCAL_BIKE_CHECK", "BIKE_SAMPLE_SAVED",
                "LOCAL_TELEMETRY", "STATUS_ON_PLUG_CHARGE", "TELEMETRY_CAPTURED", "LOCAL_TELEMETRY_HOUR", "DONE");
    }
}
