/*
 * Drives the Trails screen the way a user would, through buttons, list dialogs and answered
 * document pickers. It covers map and GPX import, layer toggles, a recording made by
 * TrailRecorder, and exporting, recovering and removing saved rides. It then tests the static file
 * helpers directly: transfer, validate, centerOf and readLayer. File work runs on Trails.files,
 * and settle drains it together with the main looper before anything on screen is checked. pack
 * builds a small SQLite tile pack, and each refused case starts from it and changes one thing.
 */
package dev.estero.daywatch;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Deer Trails from the screen: imports, layers, a recorded ride, saved rides; then the file rules under them. */
// Native graphics decodes tiles as the phone does; the legacy shadow sizes any bytes as an image.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class TrailsTest {
    /**
     * A two-point track with no namespace. It serves as the imported trail and as the pack's
     * network layer.
     */
    static final String LINE = "<gpx><trk><trkseg><trkpt lat=\"38.4\" lon=\"-122.7\"/>"
            + "<trkpt lat=\"38.41\" lon=\"-122.71\"/></trkseg></trk></gpx>";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns a blank 1-bit PNG of the given size. validate accepts a 256x256 tile and refuses
     * 256x128 and 4096x4096.
     */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY), "png", out);
        return out.toByteArray();
    }

    /** A one-tile raster pack with a centre and a network layer, then the given change. */
    File pack(String name, String change, Object... args) throws IOException {
        // Built in the cache directory, so it is separate from the copy the screen installs.
        File file = new File(app.getCacheDir(), name);
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE metadata(name TEXT, value TEXT)");
            db.execSQL("CREATE TABLE tiles(zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            db.execSQL("CREATE TABLE delta_lines(layer TEXT, gpx BLOB)");
            // The centre is stored as lon,lat,zoom; the screen's home reads it back as lat, lon,
            // zoom (38.4, -122.7, 14).
            db.execSQL("INSERT INTO metadata VALUES('format','png'),('center','-122.7,38.4,14'),"
                    + "('bounds','-123,38,-122,39'),('minzoom','0'),('maxzoom','0')");
            // One tile at zoom 0, column 0, row 0, which matches minzoom and maxzoom of 0.
            db.execSQL("INSERT INTO tiles VALUES(0,0,0,?)", new Object[]{png(256, 256)});
            db.execSQL("INSERT INTO delta_lines VALUES('network',?)", new Object[]{LINE.getBytes(UTF_8)});
            // The change runs after all the valid rows, with args bound as SQL parameters, so each
            // refused pack differs from a valid one by this single statement.
            if (change != null) db.execSQL(change, args);
        }
        return file;
    }

    /** Background file work is done and its results are on screen. */
    static void settle() throws Exception {
        // Each round waits for a no-op on Trails.files and then runs the main looper's queued
        // work. Three rounds let a result posted to the main thread that queues more file work
        // still finish.
        for (int i = 0; i < 3; i++) { Trails.files.submit(() -> {}).get(); ShadowLooper.idleMainLooper(); }
    }

    static Button find(View view, String text) {
        // Depth-first search in child order; the first Button whose text matches exactly wins.
        if (view instanceof Button b && text.contentEquals(b.getText())) return b;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            Button found = find(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void tap(Activity screen, String text) {
        Button button = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        // Idling the main looper afterwards runs the click's effects, such as a dialog opening.
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    /**
     * Clicks list row index in the most recent dialog, so the order of calls decides which dialog
     * is hit.
     */
    static void item(int index) { shadowOf(dialog()).clickOnItem(index); ShadowLooper.idleMainLooper(); }
    static void proceed() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper(); }
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Answers the document picker the screen just opened, as the user choosing uri. */
    static void answer(Trails screen, String action, Uri uri) {
        // Takes the next activity started for a result, so call this once after each tap that
        // opens a picker. It also checks that the picker was for opening or creating a document,
        // as asked.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static boolean drawn(TrailView map, String layer) {
        // Reads the TrailView field named after the layer and calls its empty(). True means that
        // layer holds something to draw.
        return !(Boolean) ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(map, layer), "empty");
    }

    @Test public void importLayersRecordSavedRides() throws Exception {
        Trails screen = Robolectric.buildActivity(Trails.class).setup().get();
        ContentResolver resolver = app.getContentResolver();
        Uri map = Uri.parse("content://picker/deer.mbtiles"), broken = Uri.parse("content://picker/broken.mbtiles");
        Uri trail = Uri.parse("content://picker/trail.gpx");
        // Each registered stream can be read only once, which is why the broken and trail URIs
        // have streams of their own.
        shadowOf(resolver).registerInputStream(map, new FileInputStream(pack("deer.mbtiles", null)));
        shadowOf(resolver).registerInputStream(broken, new ByteArrayInputStream("not a map".getBytes(UTF_8)));
        shadowOf(resolver).registerInputStream(trail, new ByteArrayInputStream(LINE.getBytes(UTF_8)));

        // Files row 0 imports a map.
        tap(screen, "Files"); item(0);
        answer(screen, Intent.ACTION_OPEN_DOCUMENT, map); settle();
        assertEquals("Map saved on this phone.", toast());
        assertEquals(View.GONE, screen.empty.getVisibility());
        assertArrayEquals(new double[]{38.4, -122.7, 14}, screen.home, 0);
        assertTrue(drawn(screen.map, "network"));
        // A replacement that is no map is refused and the installed copy stays.
        byte[] installed = Files.readAllBytes(screen.local.toPath());
        // With a map already installed, row 0 asks for confirmation first, hence proceed.
        tap(screen, "Files"); item(0); proceed();
        answer(screen, Intent.ACTION_OPEN_DOCUMENT, broken); settle();
        assertEquals("Cannot install map. Use a complete raster .mbtiles file and check free storage.", toast());
        assertArrayEquals(installed, Files.readAllBytes(screen.local.toPath()));

        // Files row 1 imports a GPX trail into the route layer.
        tap(screen, "Files"); item(1);
        answer(screen, Intent.ACTION_OPEN_DOCUMENT, trail); settle();
        assertEquals("GPX imported. Shown in bright cyan.", toast());
        assertTrue(drawn(screen.map, "route"));
        // Layers row 2 toggles only the route layer: one click hides it, the next shows it again,
        // and the network layer is untouched both times.
        tap(screen, "Layers"); item(2);
        assertFalse(drawn(screen.map, "route"));
        assertTrue(drawn(screen.map, "network"));
        item(2);
        assertTrue(drawn(screen.map, "route"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager gps = app.getSystemService(LocationManager.class);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap(screen, "Record"); proceed();
        // The service named by the screen's start intent is created and started here by hand.
        Robolectric.buildService(TrailRecorder.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Three fixes one second apart in UTC. Each is stamped with the current elapsed
            // realtime and fed after the looper advances one second.
            Location fix = TrailRecorderTest.fix(new double[]{38.4, 38.401, 38.402}[i], -122.7, 1_700_000_000_000L + i * 1000L);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(gps).simulateLocation(fix);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The ride is drawn while it is still being recorded.
        assertTrue(drawn(screen.map, "track"));
        tap(screen, "Stop GPS");
        // Polls in steps of 10 ms, up to 500 steps, because the recorder keeps running briefly
        // after Stop.
        for (int i = 0; i < 500 && TrailRecorder.isRunning(); i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        assertEquals("Stopped \u00b7 3 points saved", TrailRecorder.status());
        File[] recorded = new File(app.getFilesDir(), "trails").listFiles();
        assertEquals(1, recorded.length);
        File ride = recorded[0];
        // No "|" appears, so the three fixes form one segment.
        assertEquals("38.4,-122.7 38.401,-122.7 38.402,-122.7", TrailRecorderTest.shape(ride));

        // A recording cut off by a crash is closed and listed with the finished ones.
        String point = TrailRecorder.Gpx.point(TrailRecorderTest.fix(38.5, -122.6, 1_600_000_000_000L), false);
        File leftover = new File(ride.getParentFile(), "Stag-20200913-122640-000-7.gpx.part");
        // A header, one whole point and a torn 30-character fragment, named the way the recorder
        // names its files.
        Files.write(leftover.toPath(), (TrailRecorder.Gpx.HEAD + point + point.substring(0, 30)).getBytes(US_ASCII));
        // Files row 2 lists recordings; settle lets the leftover be recovered before the list is
        // shown.
        tap(screen, "Files"); item(2); settle();
        List<CharSequence> listed = Arrays.asList(shadowOf(dialog()).getItems());
        // The recovered track is listed under its name without ".part", after the finished ride.
        assertEquals(Arrays.asList(ride.getName(), "Stag-20200913-122640-000-7.gpx"), listed);
        assertEquals("38.5,-122.6", TrailRecorderTest.shape(new File(ride.getParentFile(), "Stag-20200913-122640-000-7.gpx")));

        Uri target = Uri.parse("content://picker/ride.gpx");
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(target, exported);
        // Picks the first ride, then row 0 of that ride's menu, which exports it.
        item(0); item(0);
        answer(screen, Intent.ACTION_CREATE_DOCUMENT, target); settle();
        assertEquals("GPX exported.", toast());
        // The export must copy the file byte for byte.
        assertArrayEquals(Files.readAllBytes(ride.toPath()), exported.toByteArray());

        // Row 1 of the ride's menu removes it after confirmation.
        tap(screen, "Files"); item(2); settle(); item(0); item(1); proceed();
        assertEquals("Recording removed.", toast());
        assertFalse(ride.exists());
    }

    @Test public void anImportStillCopyingWhenTheScreenIsRecreatedShowsOnTheNewScreen() throws Exception {
        Uri map = Uri.parse("content://picker/deer.mbtiles");
        shadowOf(app.getContentResolver()).registerInputStream(map, new FileInputStream(pack("deer.mbtiles", null)));
        ActivityController<Trails> controller = Robolectric.buildActivity(Trails.class).setup();
        CountDownLatch held = new CountDownLatch(1);
        // Blocks Trails.files so the copy is still waiting when the activity is recreated. After
        // release, its result must reach the new screen.
        Trails.files.execute(() -> { try { held.await(); } catch (InterruptedException ignored) {} });
        tap(controller.get(), "Files"); item(0);
        answer(controller.get(), Intent.ACTION_OPEN_DOCUMENT, map);
        Trails rotated = controller.recreate().get();
        held.countDown(); settle();
        assertEquals("Map saved on this phone.", toast());
        assertEquals(View.GONE, rotated.empty.getVisibility());
    }

    @Test public void transferCountsEveryReadAgainstTheLimit() throws Exception {
        byte[] data = new byte[300_000];
        data[299_999] = 7;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The limit is inclusive: 300,000 bytes pass with a limit of 300,000 and fail with
        // 299,999.
        Trails.transfer(new ByteArrayInputStream(data), out, 300_000);
        assertArrayEquals(data, out.toByteArray());
        assertThrows(IOException.class, () -> Trails.transfer(new ByteArrayInputStream(data), new ByteArrayOutputStream(), 299_999));
        // Empty input is refused, and so is a null stream.
        assertThrows(IOException.class, () -> Trails.transfer(new ByteArrayInputStream(new byte[0]), out, 10));
        assertThrows(IOException.class, () -> Trails.transfer(null, out, 10));
    }

    @Test public void validateRefusesAnythingButACompleteRasterPack() throws Exception {
        Trails.validate(pack("ok.mbtiles", null));
        // Each row is one SQL statement plus its parameters, and each turns the valid pack into
        // one validate must refuse. The cases are a vector format, zoom 25, tile bytes that are no
        // image, two wrong tile sizes, and an extra "parcels" layer whose GPX has no points.
        Object[][] broken = {
            {"UPDATE metadata SET value='pbf' WHERE name='format'"},
            {"UPDATE tiles SET zoom_level=25"},
            {"UPDATE tiles SET tile_data=?", "not an image".getBytes(UTF_8)},
            {"UPDATE tiles SET tile_data=?", png(256, 128)},
            {"UPDATE tiles SET tile_data=?", png(4096, 4096)},
            {"INSERT INTO delta_lines VALUES('parcels',?)", "<gpx/>".getBytes(UTF_8)},
        };
        for (int i = 0; i < broken.length; i++) {
            // Everything after the SQL in a row becomes its bound arguments; an empty array is
            // passed when there are none.
            File file = pack(i + ".mbtiles", (String) broken[i][0], Arrays.copyOfRange(broken[i], 1, broken[i].length));
            assertThrows(i + " " + broken[i][0], Exception.class, () -> Trails.validate(file));
        }
    }

    @Test public void centerOfReadsLonLatZoomInRange() throws Exception {
        try (SQLiteDatabase db = SQLiteDatabase.create(null)) {
            db.execSQL("CREATE TABLE metadata(name TEXT, value TEXT)");
            // A missing center row gives null, as does each value in the loop below: latitude 86,
            // longitude -181, zoom 23, two fields, or a field that is not a number.
            assertNull(Trails.centerOf(db));
            db.execSQL("INSERT INTO metadata VALUES('center','')");
            for (String value : new String[]{"-122.7,86,14", "-181,38.4,14", "-122.7,38.4,23", "-122.7,38.4", "x,38.4,14"}) {
                db.execSQL("UPDATE metadata SET value=?", new Object[]{value});
                assertNull(value, Trails.centerOf(db));
            }
        }
    }

    @Test public void readLayerTakesOnlyItsOwnRowUnderTheSizeCap() throws Exception {
        try (SQLiteDatabase db = SQLiteDatabase.create(null)) {
            // A pack without the delta_lines table yields an empty layer instead of an error.
            assertTrue(Trails.readLayer(db, "network").isEmpty());
            db.execSQL("CREATE TABLE delta_lines(layer TEXT, gpx BLOB)");
            db.execSQL("INSERT INTO delta_lines VALUES('parcels',?)",
                    new Object[]{(LINE + " ".repeat(1_600_000 - LINE.length())).getBytes(UTF_8)});
            db.execSQL("INSERT INTO delta_lines VALUES('network',?)", new Object[]{LINE.getBytes(UTF_8)});
            assertTrue(Trails.readLayer(db, "parcels").isEmpty());
        }
    }
}
