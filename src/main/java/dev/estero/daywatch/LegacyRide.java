/*
 * Subscribes to telemetry notifications from the single bonded, connected GATT device whose name
 * equals a 17-character VIN, and forwards decoded speed, motor rpm, riding map, range, power and
 * charge values to the Listener. start checks the link, arms a 30 s timer and opens the GATT
 * client. A connected state starts discovery, onServicesDiscovered checks the service layout and
 * enables notifications, and onCharacteristicChanged decodes each value. Every callback first
 * passes current, which drops stale clients and enforces the deadline. finish is the one terminal
 * step: it runs once, cancels the timer, closes the client and reports the final status.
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

import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

/** Listens for legacy GATT telemetry notifications from the bonded link whose name matches a VIN. */
final class LegacyRide extends BluetoothGattCallback implements AutoCloseable {
    interface Listener { void onStatus(String status); void onValue(String path, Object value); }
    /**
     * Puts the 16-bit value in the first UUID group before a fixed suffix, so 0x2001 gives
     * "00002001-5374-...".
     */
    private static UUID id(int short16) {
        return UUID.fromString(String.format(Locale.ROOT,
            "%08x-5374-6172-4b20-467574757265", short16));
    }
    private static final int NOTIFY = 0x30;
    private static final UUID BIKE = id(0x1000), V3 = id(0x1007), LIVE = id(0x2000),
        BATTERY = id(0x6000);
    private static final UUID[] FIELDS = {id(0x2001), id(0x2004), id(0x2006), id(0x6004)};
    private final Context app;
    private final Handler ui;
    private final BluetoothManager manager;
    private final String vin;
    private final Listener listener;
    /**
     * Slot i holds the characteristic found for FIELDS[i]; it stays null when absent or when
     * notifications could not be enabled.
     */
    private final BluetoothGattCharacteristic[] fields =
        new BluetoothGattCharacteristic[FIELDS.length];
    private BluetoothDevice selected;
    private BluetoothGatt client;
    /**
     * started and closed make start and finish one-shot; discovering stops duplicate discovery;
     * listening turns true once any notification is on; received once any value is published.
     */
    private boolean started, closed, discovering, listening, received;
    /**
     * The elapsedRealtime deadline matches the posted timer, so a callback that arrives after it
     * ends the session even before the posted runnable runs.
     */
    private long deadline;
    /**
     * The final status depends on the phase reached: not listening yet, listening with data, or
     * listening with no data.
     */
    private final Runnable timeout = () -> finish(!listening ? "Connection timed out"
        : received ? "Comparison complete" : "No updates in 30 s");
    LegacyRide(Context app, Handler ui, BluetoothManager manager, String vin,
               Listener listener) {
        this.app = app.getApplicationContext(); this.ui = ui;
        this.manager = manager; this.vin = clean(vin); this.listener = listener;
    }
    private static String clean(String value) {
        // Null names become empty strings, which can never match a valid VIN.
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }
    /**
     * Succeeds only with exactly one connected GATT device whose cleaned name equals vin, that is
     * the same device chosen earlier and is bonded; it runs at start, after connect and after
     * discovery, so a device swap midway ends the session.
     */
    private boolean checkLink() {
        BluetoothDevice newest = null;
        for (BluetoothDevice device : manager.getConnectedDevices(
                BluetoothProfile.GATT)) {
            if (!vin.equals(clean(device.getName()))) continue;
            if (newest != null) { finish("Multiple matching links"); return false; }
            newest = device;
        }
        if (newest == null) { finish("No active VIN match"); return false; }
        if (selected != null && !selected.equals(newest)) {
            finish("Link changed"); return false;
        }
        if (newest.getBondState() != BluetoothDevice.BOND_BONDED) {
            finish("No Android bond"); return false;
        }
        selected = newest; return true;
    }
    void start() {
        if (started || closed) return; started = true;
        // After trimming and uppercasing, the VIN must be 17 letters or digits.
        if (!vin.matches("[A-Z0-9]{17}")) { finish("Full VIN required"); return; }
        if (manager == null) { finish("Bluetooth unavailable"); return; }
        try {
            if (!checkLink()) return;
            deadline = SystemClock.elapsedRealtime() + 30_000;
            // postDelayed returns false when the handler's queue no longer accepts messages, so no
            // timeout would ever fire.
            if (!ui.postDelayed(timeout, 30_000)) {
                finish("Timer unavailable"); return;
            }
            // Direct connection (autoConnect false) over LE at 1M PHY, with callbacks delivered on
            // ui, so the flags are only touched on that handler.
            client = selected.connectGatt(app, false, this,
                BluetoothDevice.TRANSPORT_LE,
                BluetoothDevice.PHY_LE_1M_MASK, ui);
            if (client == null) finish("Client unavailable");
        } catch (SecurityException denied) {
            finish("Bluetooth permission needed");
        } catch (RuntimeException unavailable) {
            finish("Android link unavailable");
        }
    }
    private boolean current(BluetoothGatt actual) {
        // Identity check so callbacks from a closed or replaced client are ignored.
        if (closed || actual == null || actual != client) return false;
        // Running timeout inline calls finish, so the session ends with the matching phase
        // message.
        if (SystemClock.elapsedRealtime() >= deadline) { timeout.run(); return false; }
        return true;
    }
    @Override public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                  int state) {
        if (!current(gatt)) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finish("Connection status " + status); return;
        }
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            finish("Link closed"); return;
        }
        // Only the first connected transition starts discovery.
        if (state == BluetoothProfile.STATE_CONNECTED && !discovering
                && !listening) {
            try {
                if (!checkLink()) return;
                discovering = true;
                if (!gatt.discoverServices()) finish("Discovery unavailable");
            } catch (RuntimeException unavailable) {
                finish("Discovery blocked");
            }
        }
    }
    @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Clearing discovering makes a repeated discovery callback a no-op.
        if (!current(gatt) || !discovering) return; discovering = false;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finish("Service status " + status); return;
        }
        try {
            if (!checkLink()) return;
            HashSet<UUID> services = new HashSet<>();
            for (BluetoothGattService service : gatt.getServices()) {
                UUID uuid = service.getUuid();
                // Each of the three known services may appear at most once.
                if ((BIKE.equals(uuid) || LIVE.equals(uuid) || BATTERY.equals(uuid))
                        && !services.add(uuid)) { finish("Ambiguous services"); return; }
                for (BluetoothGattCharacteristic characteristic
                        : service.getCharacteristics()) {
                    // The V3 characteristic under any service ends the session.
                    if (V3.equals(characteristic.getUuid())) {
                        finish("v3 pairing detected"); return;
                    }
                    for (int i = 0; i < FIELDS.length; i++) {
                        if (!FIELDS[i].equals(characteristic.getUuid())) continue;
                        // Fields 0 to 2 must sit under LIVE and field 3 under BATTERY; a duplicate
                        // or misplaced one ends with "Ambiguous telemetry".
                        UUID expected = i == 3 ? BATTERY : LIVE;
                        if (fields[i] != null || !expected.equals(uuid)) {
                            finish("Ambiguous telemetry"); return;
                        }
                        fields[i] = characteristic;
                    }
                }
            }
            for (int i = 0; i < fields.length; i++)
                if (fields[i] != null) {
                    // A characteristic whose properties share no bits with NOTIFY, or whose
                    // notification cannot be enabled, is dropped while the others stay.
                    if ((fields[i].getProperties() & NOTIFY) == 0
                            || !gatt.setCharacteristicNotification(fields[i], true)) {
                        fields[i] = null; continue;
                    }
                    listening = true;
                }
            if (!listening) { finish("No legacy notifications"); return; }
        } catch (RuntimeException unavailable) {
            finish("Listener unavailable"); return;
        }
        // Rechecked because finish or the deadline may have ended the session meanwhile.
        if (current(gatt)) listener.onStatus("Listening");
    }
    private static int u16(byte[] value, int at) {
        // Little-endian unsigned 16 bits: bytes 0x2c, 0x01 give 300.
        return (value[at] & 0xff) | (value[at + 1] & 0xff) << 8;
    }
    private void publish(String path, Number value) {
        if (closed) return; received = true;
        listener.onValue(path, value);
    }
    @Override public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!current(gatt) || !listening || characteristic == null || value == null)
            return;
        if (characteristic == fields[0] && (value.length == 2 || value.length == 4)) {
            // Signed tenths: bytes 0xf6, 0xff give -10, so -1.0; a speed outside -100 to 350 drops
            // the whole notification, rpm included.
            double speed = (short) u16(value, 0) / 10.0;
            if (speed < -100 || speed > 350) return;
            publish(RideState.SPEED, speed);
            if (value.length == 4)
                publish(RideState.RPM, (int) (short) u16(value, 2));
        } else if (characteristic == fields[1] && value.length == 1) {
            int map = value[0] & 0xff; if (map <= 9)
                publish(RideState.MODE, map);
        } else if (characteristic == fields[2] && value.length == 6) {
            // Range is published only up to 999, while the signed power from bytes 4 and 5 is
            // always published.
            int range = u16(value, 0); if (range <= 999)
                publish(RideState.RANGE, range);
            publish(RideState.POWER, (int) (short) u16(value, 4));
        } else if (characteristic == fields[3] && value.length == 6) {
            int soc = u16(value, 0);
            // Only the first two bytes are read; a charge above 100 is dropped.
            if (soc <= 100) publish(RideState.PCT, soc);
        }
    }
    @SuppressWarnings("deprecation")
    @Override public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
        // Older callback form: reads the value from the characteristic and uses the same decoding.
        if (current(gatt) && listening && characteristic != null)
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }
    @Override public void close() { finish("Stopped"); }
    private void finish(String status) {
        // closed is set first so repeated or re-entrant calls, such as from the listener, return
        // at once.
        if (closed) return; closed = true; ui.removeCallbacks(timeout);
        BluetoothGatt old = client; client = null;
        if (old != null) try { old.close(); } catch (RuntimeException failed) {
            // A close failure replaces whatever status was passed in.
            status = "Client close failed";
        }
        listener.onStatus(status);
    }
}
