/*
 * Checks LegacyRide against shadow devices that are connected over GATT, with a listener that
 * records each status and each decoded value in heard. Its tests call the connection and
 * notification callbacks directly, with layouts set on each client by a connection interceptor.
 * They cover refusals based on the device name, the bond and how many devices match; refusals of
 * unexpected service layouts, with the client closed each time; the decoding of notifications and
 * which values are dropped; and the 30 s time-outs in both phases.
 */
package dev.estero.daywatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The legacy listen's refusals and decoding, with shadow links and GATT notifications as the bike. */
@RunWith(RobolectricTestRunner.class)
public class LegacyRideTest {
    private static final String VIN = "1HGCM82633A004352";
    /**
     * LIVE and BATTERY are 16-bit short ids that id expands into full UUIDs, like the
     * characteristic ids below.
     */
    private static final int LIVE = 0x2000, BATTERY = 0x6000, NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private final Context app = RuntimeEnvironment.getApplication();
    private final BluetoothManager manager = app.getSystemService(BluetoothManager.class);
    private final List<String> heard = new ArrayList<>();
    /**
     * Bumped by each link call, so every device in a test gets its own address (…:00, …:01), and
     * earlier devices stay connected.
     */
    private int links;

    private static UUID id(int short16) {
        // Puts the short id in the first eight hex digits of a fixed base; for example 0x2001
        // becomes 00002001-5374-6172-4b20-467574757265.
        return UUID.fromString(String.format("%08x-5374-6172-4b20-467574757265", short16));
    }

    private BluetoothDevice link(String name, int bond) {
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(String.format("00:11:22:33:44:%02X", links++));
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bond);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        return device;
    }

    /* A service holding characteristics {uuid, properties} pairs. */
    private static BluetoothGattService service(int uuid, int... characteristics) {
        BluetoothGattService service = new BluetoothGattService(id(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Reads the arguments in pairs, so the count must be even; service(LIVE) alone gives a
        // service with no characteristics.
        for (int i = 0; i < characteristics.length; i += 2)
            service.addCharacteristic(new BluetoothGattCharacteristic(id(characteristics[i]), characteristics[i + 1], 0));
        return service;
    }

    private LegacyRide ride(String vin) {
        // Clearing heard here means last() and the list comparisons see only the statuses and
        // values from this ride.
        heard.clear();
        return new LegacyRide(app, new Handler(Looper.getMainLooper()), manager, vin, new LegacyRide.Listener() {
            @Override public void onStatus(String status) { heard.add(status); }
            @Override public void onValue(String path, Object value) { heard.add(path + "=" + value); }
        });
    }

    /* Starts a listen on bike, connects and discovers services; returns the client. */
    private BluetoothGatt connect(LegacyRide ride, BluetoothDevice bike, BluetoothGattService... services) {
        // Set before start, so the client that start opens finds these services and may subscribe
        // to each characteristic.
        shadowOf(bike).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService service : services) {
                shadowOf(gatt).addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) shadowOf(gatt).allowCharacteristicNotification(c);
            }
        });
        ride.start();
        List<BluetoothGatt> clients = shadowOf(bike).getBluetoothGatts();
        BluetoothGatt gatt = clients.get(clients.size() - 1);
        // Reports success directly, which runs the ride's service checks on the layout the
        // interceptor gave.
        ride.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    private String last() { return heard.get(heard.size() - 1); }

    @Test public void refusesWithoutOneBondedLinkNamedAsTheFullVin() {
        // A nine-character VIN is refused before any device is looked at.
        ride("1HGCM8263").start();
        assertEquals("Full VIN required", last());
        ride(VIN).start();
        assertEquals("No active VIN match", last());
        // Names match after trimming and upper-casing.
        link(" " + VIN.toLowerCase() + " ", BluetoothDevice.BOND_NONE);
        ride(VIN).start();
        assertEquals("No Android bond", last());
        link(VIN, BluetoothDevice.BOND_BONDED);
        ride(VIN).start();
        assertEquals("Multiple matching links", last());
    }

    @Test public void refusesUnexpectedServiceLayouts() {
        BluetoothDevice bike = link(VIN, BluetoothDevice.BOND_BONDED);
        Object[][] cases = {
            {"v3 pairing detected", new BluetoothGattService[]{service(0x1000, 0x1007, NOTIFY), service(LIVE, 0x2001, NOTIFY)}},
            {"Ambiguous telemetry", new BluetoothGattService[]{service(BATTERY, 0x2001, NOTIFY)}},
            {"Ambiguous services", new BluetoothGattService[]{service(LIVE), service(LIVE, 0x2001, NOTIFY)}},
            {"No legacy notifications", new BluetoothGattService[]{service(LIVE, 0x2001, BluetoothGattCharacteristic.PROPERTY_READ)}},
        };
        // Each case uses a fresh ride on the same bike, and the interceptor is replaced with that
        // case's layout.
        for (Object[] c : cases) {
            BluetoothGatt gatt = connect(ride(VIN), bike, (BluetoothGattService[]) c[1]);
            assertEquals(c[0], last());
            assertEquals(true, shadowOf(gatt).isClosed());
        }
    }

    @Test public void decodesNotificationsAndDropsOutOfRangeValues() {
        BluetoothGattService live = service(LIVE, 0x2001, NOTIFY, 0x2004, NOTIFY, 0x2006, NOTIFY),
                battery = service(BATTERY, 0x6004, NOTIFY);
        LegacyRide ride = ride(VIN);
        BluetoothGatt gatt = connect(ride, link(VIN, BluetoothDevice.BOND_BONDED), live, battery);
        BluetoothGattCharacteristic speed = live.getCharacteristics().get(0), map = live.getCharacteristics().get(1),
                estimate = live.getCharacteristics().get(2), charge = battery.getCharacteristic(id(0x6004));
        // The expected list has nothing for the rejected notes: the whole out-of-range speed note,
        // the short speed note, map 10, the range of 1000 and a charge of 101.
        Object[][] notes = {
            {speed, new byte[]{(byte) 0xf6, (byte) 0xff}},            // -1.0 km/h
            {speed, new byte[]{0x2c, 0x01, 0x10, 0x27}},              // 30.0 km/h at 10000 rpm
            {speed, new byte[]{0x00, (byte) 0x80, 0x10, 0x27}},       // -3276.8: whole note dropped
            {speed, new byte[]{0x2c, 0x01, 0x00}},                    // wrong length
            {map, new byte[]{3}}, {map, new byte[]{10}},
            {estimate, new byte[]{(byte) 0xe8, 0x03, 0, 0, 0x18, (byte) 0xfc}}, // range 1000 dropped, -1000 W
            {estimate, new byte[]{42, 0, 0, 0, 0, 0}},
            {charge, new byte[]{80, 0, 0, 0, 0, 0}}, {charge, new byte[]{101, 0, 0, 0, 0, 0}},
        };
        // Notes are delivered in order straight to the callback, which decodes each one from the
        // characteristic's UUID and the bytes.
        for (Object[] n : notes) ride.onCharacteristicChanged(gatt, (BluetoothGattCharacteristic) n[0], (byte[]) n[1]);
        assertEquals(Arrays.asList("Listening", "Live.SPEED.speed=-1.0", "Live.SPEED.speed=30.0",
                "Live.SPEED.motor_rpm=10000", "Live.MAPS.riding_map=3", "Live.ESTIMATIONS.motor_power_w=-1000",
                "Live.ESTIMATIONS.estimated_range_km=42", "Live.ESTIMATIONS.motor_power_w=0",
                "Battery.SOC.soc_pct=80"), heard);
    }

    @Test public void thirtySecondsEndWithThePhaseReached() {
        BluetoothDevice bike = link(VIN, BluetoothDevice.BOND_BONDED);
        ride(VIN).start();
        // This ride was never connected, so its 30 s window ends in the connection phase.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Connection timed out", last());
        connect(ride(VIN), bike, service(LIVE, 0x2001, NOTIFY));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The second ride connected but heard no notification, so after "Listening" its window
        // ends with no updates.
        assertEquals(Arrays.asList("Listening", "No updates in 30 s"), heard);
    }
}
