/*
 * BikeCheck's refusals and time-outs, driven the way Observe drives it, with the bike as a bonded
 * shadow device whose GATT client reports the table each case sets.
 */
package dev.estero.daywatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BikeCheckTest {
    /**
     * Full 17-character VIN, used both as the radio's target and as the name each linked device
     * advertises.
     */
    static final String VIN = "1ABCDEFGH12345678";
    /**
     * Property given to characteristics the check should be able to subscribe to; cases that need
     * a refusal swap in PROPERTY_READ instead.
     */
    static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    /**
     * Shared target for the checks that should get past the VIN rules; refusal cases that need a
     * short target build their own Radio.
     */
    final Radio radio = new Radio(VIN, 0);
    /**
     * Service layout handed to every client the bike opens; the interceptor in link reads it at
     * connection time, so a case can replace entries before starting its check.
     */
    final List<BluetoothGattService> table = new ArrayList<>();
    Application app;
    BluetoothManager manager;
    BluetoothDevice bike;

    /**
     * Grants BLUETOOTH_CONNECT and turns the adapter on before each test, so the refusals below
     * come from the link rules.
     */
    @Before public void phone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        manager = app.getSystemService(BluetoothManager.class);
        shadowOf(manager.getAdapter()).setEnabled(true);
    }

    /**
     * Registers a device as connected over GATT and named as the VIN. Each call adds one more
     * connected device, so a second call with another address gives two matching links.
     */
    BluetoothDevice link(String address, boolean bonded) {
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(VIN);
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        // Every client opened to the device finds the current table and may listen to all of it.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService service : table) {
                shadowOf(gatt).addDiscoverableService(service);
                for (BluetoothGattCharacteristic item : service.getCharacteristics())
                    shadowOf(gatt).allowCharacteristicNotification(item);
            }
        });
        return device;
    }

    /**
     * Builds a primary service whose characteristics all share one property mask; passing the same
     * UUID twice yields two characteristics with that UUID.
     */
    static BluetoothGattService service(UUID id, int properties, UUID... items) {
        BluetoothGattService service = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID item : items) service.addCharacteristic(new BluetoothGattCharacteristic(item, properties, 0));
        return service;
    }

    /**
     * Uses a main-looper Handler so the check's time-outs fire only when idle advances the main
     * looper; the last argument is a no-op callback.
     */
    BikeCheck check(Radio target) {
        return new BikeCheck(app, new Handler(Looper.getMainLooper()), manager, target, () -> {});
    }

    /**
     * -1 is the stock value the check keeps when no figure was entered, as startRefusals shows
     * after start(150).
     */
    BikeCheck started(boolean telemetry) {
        BikeCheck check = check(radio);
        check.start(-1, telemetry);
        return check;
    }

    String refusal(Radio target) {
        BikeCheck check = check(target);
        check.start(50);
        assertFalse(check.active());
        return check.status;
    }

    /**
     * Picks the newest client, because every earlier check in the same test leaves its own client
     * in the shadow's list, and reports it connected.
     */
    BluetoothGatt connect() {
        List<BluetoothGatt> opened = shadowOf(bike).getBluetoothGatts();
        BluetoothGatt gatt = opened.get(opened.size() - 1);
        shadowOf(gatt).notifyConnection(bike.getAddress());
        return gatt;
    }

    // Sends a notification on the characteristic the client found under this UUID.
    static void notify(BikeCheck check, BluetoothGatt gatt, UUID item, byte... value) {
        for (BluetoothGattService service : gatt.getServices())
            if (service.getCharacteristic(item) != null)
                check.onCharacteristicChanged(gatt, service.getCharacteristic(item), value);
    }

    /**
     * Advances the main looper's clock by this many seconds, running each post that falls due,
     * including the check's window deadlines.
     */
    static void idle(int seconds) { ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS); }

    /**
     * Each step repairs the one condition that produced the previous refusal, so the assertions
     * only pass in this order. The first target holds just six characters and is refused before
     * any device exists.
     */
    @Test public void startRefusals() {
        assertEquals("Full VIN required", refusal(new Radio("345678", 0)));
        bike = link("00:11:22:33:44:55", false);
        shadowOf(bike).setName("VARG 345678");   // a suffix match is not enough
        assertEquals("No active VIN match", refusal(radio));
        shadowOf(bike).setName(VIN);
        assertEquals("No existing Android bond", refusal(radio));
        shadowOf(bike).setBondState(BluetoothDevice.BOND_BONDED);

        BikeCheck running = check(radio);
        running.start(150);
        assertEquals("Opening local client", running.status);
        assertEquals(-1, running.stock);   // out of range: not entered
        BikeCheck extension = check(radio);
        // The running check has not finished a 30 s capture, so the extension is refused.
        extension.start(-1, true, running, Long.MAX_VALUE);
        assertEquals("Complete a 30 s capture first", extension.status);

        link("00:11:22:33:44:66", true);
        assertEquals("Multiple matching links", refusal(radio));
    }

    @Test public void batteryRefusalsAndTimeOuts() {
        bike = link("00:11:22:33:44:55", true);
        table.add(service(BikeCheck.SERVICE, NOTIFY, BikeCheck.BATTERY));
        BikeCheck check = started(false);
        // Index 0 is right only because this is the first check started in this test.
        BluetoothGatt gatt = shadowOf(bike).getBluetoothGatts().get(0);
        // Delivers a non-zero status together with STATE_CONNECTED; the check reports that status
        // and closes its client.
        check.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_CONNECTED);
        assertEquals("Connection status 133", check.status);
        assertTrue(shadowOf(gatt).isClosed());

        check = started(false);
        // The name is changed after start but before the connection is reported, so the link seen
        // at connect no longer matches. It is restored afterwards so later cases match again.
        shadowOf(bike).setName("VARG 345678");
        connect();
        assertEquals("Link changed", check.status);
        shadowOf(bike).setName(VIN);

        check = started(false);
        // Three bytes is not a sample length the check accepts, so raw keeps its initial -1.
        notify(check, connect(), BikeCheck.BATTERY, (byte) 1, (byte) 2, (byte) 3);
        assertEquals("Unrecognized sample length", check.status);
        assertEquals(-1, check.raw);

        // Nothing connects, so the 30 s window ends in the connection phase; the next case
        // connects and then hears nothing.
        check = started(false);
        idle(30);
        assertEquals("Connection timed out", check.status);
        check = started(false);
        connect();
        idle(30);
        assertEquals("No battery update in window", check.status);

        // Replacing table entry 0 changes what the next client discovers, since link's interceptor
        // reads the table at each connection.
        table.set(0, service(BikeCheck.SERVICE, BluetoothGattCharacteristic.PROPERTY_READ, BikeCheck.BATTERY));
        check = started(false);
        connect();
        assertEquals("No notification support", check.status);
        table.set(0, service(BikeCheck.SERVICE, NOTIFY, BikeCheck.BATTERY, BikeCheck.BATTERY));
        check = started(false);
        connect();
        assertEquals("Ambiguous battery field", check.status);
    }

    @Test public void telemetryWindows() {
        bike = link("00:11:22:33:44:55", true);
        for (Telemetry.Field field : new Telemetry().fields)
            table.add(service(field.service, NOTIFY, field.characteristic));
        BikeCheck check = started(true);
        connect();
        idle(30);
        assertEquals("No updates in window", check.status);
        check = started(true);
        notify(check, connect(), BikeCheck.BATTERY, (byte) 101, (byte) 0);   // above 100 %
        idle(30);
        assertEquals("No recognized frames", check.status);

        // A 55 % frame within 30 s completes the first capture, which is the precondition for the
        // hour-long extension below.
        BikeCheck first = started(true);
        notify(first, connect(), BikeCheck.BATTERY, (byte) 55, (byte) 0);
        idle(30);
        assertEquals("Capture complete", first.status);
        BikeCheck hour = check(radio);
        hour.start(-1, true, first, Long.MAX_VALUE);
        BluetoothGatt gatt = connect();
        assertEquals("Waiting for first frame", hour.status);
        idle(20);
        notify(hour, gatt, BikeCheck.BATTERY, (byte) 56, (byte) 0);
        assertEquals("Listening for telemetry", hour.status);
        // The first good frame moved the end from 30 s to an hour after the start.
        idle(60);
        assertTrue(hour.active());
        // The good frame came 20 s after the start, and 60 s more have passed since then, so 3_600
        // - (20 + 60) = 3_520 remains.
        assertEquals(3_520, hour.remaining(SystemClock.elapsedRealtime()));
    }
}
