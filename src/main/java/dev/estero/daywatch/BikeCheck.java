/*
 * Runs one read-only capture from an already bonded Bluetooth LE bike whose name matches the full
 * VIN held by Radio. The capture either waits for a single battery notification or, when a
 * Telemetry object is attached, listens on several characteristics for a timed window. start()
 * checks its inputs, picks the device and opens a GATT client. The callbacks then go through
 * connection, service discovery, local notification registration and incoming values, and every
 * path ends in finish(). That method sets status, cancels the posted timeout, closes the client
 * and runs the changed callback that the UI reads through status, report() and the public
 * counters. Each instance can only be started once.
 */
package dev.estero.daywatch;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.util.UUID;

final class BikeCheck extends BluetoothGattCallback {
    static final UUID SERVICE = UUID.fromString("00006000-5374-6172-4b20-467574757265");
    static final UUID BATTERY = UUID.fromString("00006004-5374-6172-4b20-467574757265");
    private final Context app;
    private final Handler ui;
    private final BluetoothManager manager;
    private final Radio radio;
    private final Runnable changed;
    private BluetoothGatt client;
    private BluetoothGattCharacteristic field;
    private BluetoothDevice selected;
    /**
     * deadline is the active window end and extendedDeadline is the long window that an extended
     * capture switches to. lastPublish starts at -1, so the first telemetry frame always
     * publishes.
     */
    private long deadline, extendedDeadline, lastPublish = -1;
    /**
     * used makes start() one-shot, and running is true from start until finish().
     */
    private boolean used = false, running = false, discovering = false, listening = false;
    Telemetry telemetry;
    private BluetoothGattCharacteristic[] streams;
    private final Runnable timeout = this::expire;
    String status = "Not run";
    int raw = -1, bytes = -1, stock = -1; long at = -1;
    BikeCheck(Context app, Handler ui, BluetoothManager manager, Radio radio, Runnable changed) {
        this.app = app; this.ui = ui; this.manager = manager; this.radio = radio; this.changed = changed;
    }
    boolean active() { return running; }
    /**
     * Polling backup for the posted timeout, so that a caller ticking regularly still ends an
     * overdue capture.
     */
    void tickDeadline() { if (running && SystemClock.elapsedRealtime() >= deadline) expire(); }
    boolean canExtend() { return !running && telemetry != null && !telemetry.extended && telemetry.good > 0 && "Capture complete".equals(status); }
    /**
     * Rounds down to whole seconds, so 2999 ms gives 2. Returns -1 before any sample.
     */
    long age(long now) { return at < 0 ? -1 : Math.max(0, now - at) / 1000; }
    /**
     * Adding 999 rounds up, so 1500 ms left shows as 2 s and the display reaches 0 only when the
     * time is really gone.
     */
    long remaining(long now) { return running ? Math.max(0, deadline - now + 999) / 1000 : 0; }
    String report(long now) { return "\nBike battery check: " + status + " | reference from rider " + (stock < 0 ? "not entered" : stock + "%") + " | bytes " + (bytes < 0 ? "unknown" : bytes) + " | first word LE " + (raw < 0 ? "unavailable" : raw) + " | sample age " + (at < 0 ? "none" : age(now) + "s") + " | units unverified, no bike writes." + (telemetry == null ? "" : telemetry.report(now)); }
    void start(int stockPercent) { start(stockPercent, false); }
    void start(int stockPercent, boolean extend) { start(stockPercent, extend, null, Long.MAX_VALUE); }
    /**
     * Once used is set, later calls return at once, including calls that ended early with a
     * failure status.
     */
    void start(int stockPercent, boolean extend, BikeCheck previous, long limit) {
        if (used) return; used = true; running = true;
        // A previous check is accepted only for an extension on the same Radio after it completed
        // a capture with good frames and no extension of its own.
        if (previous != null && (!extend || previous.radio != radio || !previous.canExtend())) { finish("Complete a 30 s capture first"); return; }
        if (extend) telemetry = new Telemetry(previous != null);
        // Out-of-range reference values such as 150 or -5 are stored as -1 and reported as "not
        // entered".
        stock = stockPercent < 0 || stockPercent > 100 ? -1 : stockPercent;
        if (!radio.full) { finish("Full VIN required"); return; }
        try {
            // The device is never chosen arbitrarily: two connected devices that both rank 3 abort
            // the check.
            for (BluetoothDevice device : manager.getConnectedDevices(BluetoothProfile.GATT)) if (radio.rank(device.getName()) == 3) { if (selected != null) { finish("Multiple matching links"); return; } selected = device; }
            if (selected == null) { finish("No active VIN match"); return; }
            if (selected.getBondState() != BluetoothDevice.BOND_BONDED) { finish("No existing Android bond"); return; }
            status = "Opening local client";
            long now = SystemClock.elapsedRealtime();
            if (limit <= now) { finish("Session ended"); return; }
            // Both windows are capped by limit. With limit 10 s away, the 30 s deadline becomes 10
            // s and the hour-long window also ends there.
            deadline = Math.min(limit, now + 30_000);
            extendedDeadline = Math.min(limit, now + 3_600_000);
            ui.postDelayed(timeout, deadline - now);
            // Passing the ui handler makes the GATT callbacks run on the same handler as the
            // timeout, so the state fields are not touched concurrently.
            client = selected.connectGatt(app, false, this, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M, ui);
            if (client == null) { finish("Client unavailable"); return; }
            changed.run();
        } catch (SecurityException e) { finish("Bluetooth permission needed"); } catch (RuntimeException e) { finish("Android link unavailable"); }
    }
    private void expire() {
        // Picks the failure reason from how far the capture got: no frames, frames but none good,
        // or a normal completion.
        if (telemetry != null && listening) finish(telemetry.frames == 0 ? "No updates in window" : telemetry.good == 0 ? "No recognized frames" : "Capture complete");
        else finish(listening ? "No battery update in window" : "Connection timed out");
    }
    private boolean current(BluetoothGatt gatt) {
        // Callbacks from a client that finish() has already released no longer match client and
        // are ignored.
        if (!running || client == null || client != gatt) return false;
        if (SystemClock.elapsedRealtime() >= deadline) { expire(); return false; }
        return true;
    }
    @Override public void onConnectionStateChange(BluetoothGatt gatt, int gattStatus, int state) {
        if (!current(gatt)) return;
        if (gattStatus != BluetoothGatt.GATT_SUCCESS) { finish("Connection status " + gattStatus); return; }
        if (state == BluetoothProfile.STATE_DISCONNECTED) { finish("Link closed"); return; }
        // Repeated connected events after discovery has begun are ignored, so discoverServices is
        // not requested twice.
        if (state != BluetoothProfile.STATE_CONNECTED || discovering || listening) return;
        try {
            // The bond and the name are checked again because they may have changed between
            // start() and the connection.
            if (selected.getBondState() != BluetoothDevice.BOND_BONDED || radio.rank(selected.getName()) != 3) { finish("Link changed"); return; }
            discovering = true; status = "Checking battery service";
            if (!gatt.discoverServices()) { finish("Service check unavailable"); return; }
            changed.run();
        } catch (RuntimeException e) { finish("Service check blocked"); }
    }
    @Override public void onServicesDiscovered(BluetoothGatt gatt, int gattStatus) {
        if (!current(gatt) || !discovering || listening) return;
        discovering = false;
        if (gattStatus != BluetoothGatt.GATT_SUCCESS) { finish("Service status " + gattStatus); return; }
        try {
            // Telemetry captures take a separate path, and the single battery characteristic is
            // not looked up for them.
            if (telemetry != null) { listenForTelemetry(gatt); return; }
            for (BluetoothGattService service : gatt.getServices()) {
                if (!SERVICE.equals(service.getUuid())) continue;
                for (BluetoothGattCharacteristic item : service.getCharacteristics()) if (BATTERY.equals(item.getUuid())) { if (field != null) { finish("Ambiguous battery field"); return; } field = item; }
            }
            if (field == null) { finish("Battery field unavailable"); return; }
            if ((field.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) { finish("No notification support"); return; }
            // setCharacteristicNotification only enables local delivery. No descriptor is written
            // to the bike here.
            if (!gatt.setCharacteristicNotification(field, true)) { finish("Local listener rejected"); return; }
            listening = true; status = "Waiting for battery update"; changed.run();
        } catch (RuntimeException e) { finish("Listener unavailable"); }
    }
    private void listenForTelemetry(BluetoothGatt gatt) {
        streams = new BluetoothGattCharacteristic[telemetry.fields.length];
        // A characteristic found more than once for the same field is marked rather than chosen,
        // and it is dropped below.
        boolean[] duplicated = new boolean[streams.length];
        for (BluetoothGattService service : gatt.getServices())
            for (int i = 0; i < streams.length; i++) {
                Telemetry.Field item = telemetry.fields[i];
                if (!item.service.equals(service.getUuid())) continue;
                for (BluetoothGattCharacteristic match : service.getCharacteristics())
                    if (item.characteristic.equals(match.getUuid())) {
                        if (streams[i] != null) duplicated[i] = true;
                        streams[i] = match;
                    }
            }
        // Ambiguous, missing or non-notifying fields are dropped.
        for (int i = 0; i < streams.length; i++) {
            BluetoothGattCharacteristic item = streams[i];
            if (item == null || duplicated[i] || (item.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0
                    || !gatt.setCharacteristicNotification(item, true)) { streams[i] = null; continue; }
            // listening becomes true as soon as any one field registers, so a partial set of
            // streams is still captured.
            telemetry.fields[i].registered = true; listening = true;
        }
        if (!listening) { finish("No eligible listeners"); return; }
        status = telemetry.extended ? "Waiting for first frame" : "Listening for telemetry"; changed.run();
    }
    /**
     * Compares by identity with the registered objects, and returns -1 for values not registered
     * or after finish() cleared streams.
     */
    private int streamIndex(BluetoothGattCharacteristic item) {
        if (item == null || streams == null) return -1;
        for (int i = 0; i < streams.length; i++) if (streams[i] == item) return i;
        return -1;
    }
    @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic item, byte[] value) {
        if (!current(gatt) || !listening) return;
        if (telemetry != null) {
            int channel = streamIndex(item);
            if (channel < 0) return;
            // A single timestamp is used for the deadline test, the accepted frame, the sample age
            // and publish throttling.
            long received = SystemClock.elapsedRealtime();
            if (received >= deadline) { expire(); return; }
            telemetry.accept(channel, value, received);
            Telemetry.Field field = telemetry.fields[channel];
            // The first valid frame of an extended capture moves the deadline to the long window.
            boolean extended = telemetry.extended && telemetry.good == 1 && Boolean.TRUE.equals(field.valid);
            if (extended) {
                status = "Listening for telemetry";
                ui.removeCallbacks(timeout);
                deadline = extendedDeadline;
                // The old timeout is removed first, so the short window cannot end the capture
                // after the extension.
                ui.postDelayed(timeout, deadline - received);
            }
            if (channel == Telemetry.LEVEL) {
                bytes = field.bytes;
                // Channel 0 mirrors the single-sample fields. raw stays -1 for lengths other than
                // 2, 4 or 6.
                raw = bytes == 2 || bytes == 4 || bytes == 6 ? Telemetry.word(value, 0) : -1;
                at = received;
            }
            // UI updates are throttled to one per second, apart from the extension and the first
            // frame on a channel. With frames at 400, 900 and 1100 ms after the last publish, only
            // the 1100 ms frame publishes.
            if (extended || field.count == 1 || received - lastPublish >= 1_000) { lastPublish = received; changed.run(); }
            return;
        }
        if (item != field) return;
        bytes = value == null ? 0 : value.length;
        if (bytes != 2 && bytes != 4 && bytes != 6) { finish("Unrecognized sample length"); return; }
        // Little-endian first two bytes: 0x34, 0x12 gives 0x1234 = 4660.
        raw = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
        at = SystemClock.elapsedRealtime(); finish("Sample saved");
    }
    /**
     * Android versions older than the byte[] overload deliver here. The same filter is applied,
     * and a copy of the value is forwarded to the handler above.
     */
    @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic item) {
        if (current(gatt) && listening && item != null && (telemetry == null ? item == field : streamIndex(item) >= 0)) {
            byte[] value = item.getValue(); onCharacteristicChanged(gatt, item, value == null ? null : value.clone());
        }
    }
    void cancel() { if (running) finish("Canceled"); }
    /**
     * Safe to call more than once, because the running check makes every call after the first a
     * no-op.
     */
    private void finish(String value) {
        if (!running) return; running = false; status = value; ui.removeCallbacks(timeout);
        // References are cleared before close, so callbacks arriving during or after close fail
        // current().
        BluetoothGatt gatt = client; client = null; field = null; streams = null; selected = null;
        if (gatt != null) {
            // A close failure does not replace the outcome. It is appended to the status instead.
            try { gatt.close(); } catch (RuntimeException e) { status += " · close failed"; }
        }
        changed.run();
    }
}
