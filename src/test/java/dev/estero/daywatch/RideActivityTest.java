/*
 * Builds the ride screen with Robolectric and checks the dial readout for each source picked from
 * the Source dialog: the demo, phone GPS in two units, a legacy Bluetooth listen against a
 * shadowed bonded bike, and the offline map. Views are found by position. split is the first child
 * of the content root's first child; its child 0 is the dial panel and child 1 the map once shown,
 * and the button bar is split's sibling at index 1. dial() draws the panel into a bitmap because
 * the panel sets the content description read by the assertions while it draws.
 */
package dev.estero.daywatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/* The ride screen started as the app starts it, with its sources chosen from the Source dialog. */
@RunWith(RobolectricTestRunner.class)
public class RideActivityTest {
    /**
     * Saved as the target and also given to the shadow device as its name, so the two match.
     */
    private static final String VIN = "1HGCM82633A004352";
    /**
     * A two-point GPX track that serves both as the overlay file and as the network layer row in
     * the map test.
     */
    private static final String TRACK = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>"
            + "<trkpt lat=\"38.40\" lon=\"-122.70\"/><trkpt lat=\"38.41\" lon=\"-122.71\"/></trkseg></trk></gpx>";
    private final Application app = RuntimeEnvironment.getApplication();
    private RideActivity ride;
    private ViewGroup split;

    @Before public void start() {
        ride = Robolectric.buildActivity(RideActivity.class).setup().get();
        // Any change to the layout's nesting breaks this chain of casts and indexes.
        split = (ViewGroup) ((ViewGroup) ((ViewGroup) ride.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private void press(String label) {
        ViewGroup bar = (ViewGroup) ((ViewGroup) split.getParent()).getChildAt(1);
        // Every bar child is cast to Button, so any other view type there throws; every button
        // with a matching label is clicked.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (label.contentEquals(((Button) bar.getChildAt(i)).getText())) bar.getChildAt(i).performClick();
        idle(0);
    }

    private void source(int item) {
        press("Source");
        // Sources are chosen by their index in the dialog: 1 is mph, 2 phone GPS, 3 demo, 4 legacy
        // listen, 5 disconnect.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(0);
    }

    private static void idle(long millis) {
        // idleFor moves the main looper clock forward, so delayed posts due within the span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /* What the dial announces; Panel sets it while drawing. */
    private String dial() {
        View panel = split.getChildAt(0);
        // A panel that has not been laid out can be zero-sized, and createBitmap rejects zero
        // dimensions, hence the minimum of 1.
        panel.draw(new Canvas(Bitmap.createBitmap(Math.max(1, panel.getWidth()), Math.max(1, panel.getHeight()),
                Bitmap.Config.ARGB_8888)));
        // String.valueOf turns a missing description into "null", so the test fails instead of
        // throwing.
        return String.valueOf(panel.getContentDescription());
    }

    @Test public void demoRunsUntilDisconnect() {
        assertEquals("CHOOSE SOURCE, \u2014", dial());
        source(3);
        // 150 ms of looper time lets the demo produce a reading; the pattern accepts any speed but
        // requires 76 percent.
        idle(150);
        assertTrue(dial(), dial().matches("DEMO  /  SIMULATED, DRIVE, \\d+ KM/H, 76 percent"));
        // The screen stays on while a source runs, and disconnecting turns this off again.
        assertTrue(split.getChildAt(0).getKeepScreenOn());
        source(5);
        assertEquals("CHOOSE SOURCE, \u2014", dial());
        assertFalse(split.getChildAt(0).getKeepScreenOn());
    }

    @Test public void phoneGpsShowsFreshFixesInTheChosenUnit() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = app.getSystemService(LocationManager.class);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        source(2);
        assertEquals("GPS  /  NO FIX, GPS ONLY", dial());
        shadowOf(gps).simulateLocation(fix(5f));
        idle(0);
        // A fix speed of 10 m/s times 3.6 gives 36 km/h.
        assertEquals("PHONE GPS, GPS ONLY, 36 KM/H", dial());
        source(1);
        shadowOf(gps).simulateLocation(fix(5f));
        idle(0);
        // After switching units, the same 10 m/s shows as about 22.4 mph, displayed as 22.
        assertEquals("PHONE GPS, GPS ONLY, 22 MPH", dial());
        // A fix coarser than 30 m gives no speed; the shadow keeps the listener's 500 ms interval.
        idle(500);
        shadowOf(gps).simulateLocation(fix(40f));
        idle(0);
        // An accuracy of 40 m is coarser than 30 m, so the dial falls back to no fix.
        assertEquals("GPS  /  NO FIX, GPS ONLY", dial());
    }

    private static Location fix(float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.4);
        fix.setLongitude(-122.7);
        fix.setAccuracy(accuracy);
        fix.setSpeed(10f);
        // Stamping both wall time and elapsed realtime with the current clocks makes the fix count
        // as fresh.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    private static UUID id(int short16) {
        // Puts the 16-bit value in the first group of a fixed 128-bit pattern, so services and
        // characteristics share one base.
        return UUID.fromString(String.format("%08x-5374-6172-4b20-467574757265", short16));
    }

    @Test public void legacyListenShowsTheBikeForThirtySeconds() throws Exception {
        // TargetStore needs the keystore provider registered before it can save.
        keystore.AndroidKeyStore.register();
        TargetStore.save(app, VIN);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothManager manager = app.getSystemService(BluetoothManager.class);
        BluetoothDevice bike = manager.getAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bike).setName(VIN);
        shadowOf(bike).setBondState(BluetoothDevice.BOND_BONDED);
        // The bike is bonded, named with the VIN and listed as connected over GATT, which is how
        // the listen finds it.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, bike);
        BluetoothGattService live = new BluetoothGattService(id(0x2000), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService battery = new BluetoothGattService(id(0x6000), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic speed = new BluetoothGattCharacteristic(id(0x2001),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattCharacteristic charge = new BluetoothGattCharacteristic(id(0x6004),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        live.addCharacteristic(speed);
        battery.addCharacteristic(charge);
        // Runs when the activity opens GATT, exposing both services and allowing notifications on
        // both characteristics.
        shadowOf(bike).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(live);
            shadowOf(gatt).addDiscoverableService(battery);
            shadowOf(gatt).allowCharacteristicNotification(speed);
            shadowOf(gatt).allowCharacteristicNotification(charge);
        });

        source(4);
        // A dialog button's click is posted to the main looper, and only then queues the VIN read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Waits for the VIN read on the settings executor, then runs the result it posted to the
        // main thread.
        Main.settings.submit(() -> {}).get();
        idle(0);
        assertEquals("BLE TEST  /  WAITING, \u2014", dial());
        BluetoothGatt gatt = shadowOf(bike).getBluetoothGatts().get(0);
        shadowOf(bike).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Bytes 0x2c, 0x01 read little-endian as 300, which the dial shows as 30 KM/H.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, speed, new byte[]{0x2c, 0x01});
        // The charge notification's first byte, 80, appears as 80 percent.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, charge, new byte[]{80, 0, 0, 0, 0, 0});
        assertEquals("BLE TEST  /  30s, \u2014, 30 KM/H, 80 percent", dial());

        // After 30 s the comparison ends: a toast appears, the GATT client is closed and the dial
        // returns to choosing a source.
        idle(30_000);
        assertEquals("Comparison complete", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("CHOOSE SOURCE, \u2014", dial());
    }

    private static Object field(Object owner, String name) throws Exception {
        // Reads TrailView's private state by reflection; renaming a field makes this throw
        // NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test public void mapShowsTheOfflineRasterItsLayersAndTheOverlay() throws Exception {
        // Builds offline.mbtiles in the files directory with metadata, tiles and delta_lines
        // tables for the map to load.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(app.getFilesDir(), "offline.mbtiles"), null)) {
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            db.execSQL("CREATE TABLE delta_lines (layer TEXT, gpx BLOB)");
            // The center's longitude of -122.7 gives centerX = (180 - 122.7) / 360, and its third
            // value gives zoom 11.
            db.execSQL("INSERT INTO metadata VALUES ('format', 'png'), ('bounds', '-123,38,-122,39'),"
                    + " ('minzoom', '0'), ('maxzoom', '12'), ('center', '-122.7,38.4,11')");
            // A single tile at zoom 0 whose blob is decoded from the Base64 text.
            db.execSQL("INSERT INTO tiles VALUES (0, 0, 0, ?)", new Object[]{Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")});
            db.execSQL("INSERT INTO delta_lines VALUES ('network', ?)", new Object[]{TRACK.getBytes(StandardCharsets.UTF_8)});
        }
        Files.writeString(new File(app.getFilesDir(), "overlay.gpx").toPath(), TRACK);

        press("Map");
        // Waits for Trails.files to finish loading, then runs what it posted back.
        Trails.files.submit(() -> {}).get();
        idle(0);
        // No toast at all means the load raised no message.
        assertNull(ShadowToast.getTextOfLatestToast());
        TrailView map = (TrailView) split.getChildAt(1);
        // Each two-point track yields four coordinates, one x and one y per point.
        assertEquals(4, ((double[]) field(field(map, "network"), "xy")).length);
        assertEquals(4, ((double[]) field(field(map, "route"), "xy")).length);
        assertEquals((180 - 122.7) / 360, (double) field(map, "centerX"), 1e-9);
        assertEquals(11.0, (double) field(map, "zoom"), 0);
        press("Hide map");
        // Hiding the map removes it from split, leaving only the dial.
        assertEquals(1, split.getChildCount());
    }
}
