/*
 * Tests TrailRecorder.Gpx, which formats each Location as a trkpt string, appends points to a
 * ".gpx.part" file, renames it on close and rebuilds finished tracks from leftover part files.
 * Every file check reads back through TrailGpx.read and TrailGpxTest.shape, so a pass means the
 * file on disk is a complete GPX document. Points print as "lat,lon", and "|" marks a segment
 * break. The first test follows one recording from its first point to close. The second covers
 * recovery: a torn last point, no complete point, and a name already taken.
 */
package dev.estero.daywatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The recorder's GPX file: each point's text, a file readable after every point, and recovery. */
@RunWith(RobolectricTestRunner.class)
public class TrailRecorderTest {
    /**
     * Only provider, latitude, longitude and UTC time are set; altitude, accuracy and speed stay
     * unset unless a test sets them.
     */
    static Location fix(double lat, double lon, long utc) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setTime(utc);
        return l;
    }

    static String shape(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) { return TrailGpxTest.shape(TrailGpx.read(in)); }
    }

    @Test public void pointsKeepTheFileACompleteGpx() throws Exception {
        // A latitude of 1.0E-5 checks that coordinates print in fixed notation ("0.000010"), not
        // scientific. The negative speed is absent from the expected prefix.
        Location first = fix(1.0E-5, -122.75, 1_700_000_000_000L);
        first.setAltitude(12.5); first.setAccuracy(3.1f); first.setSpeed(-1f);
        String point = TrailRecorder.Gpx.point(first, false);
        assertTrue(point, point.startsWith("<trkpt lat=\"0.000010\" lon=\"-122.75\"><ele>12.5</ele>"
                + "<time>2023-11-14T22:13:20Z</time><extensions><d:accuracy_m>3.1</d:accuracy_m></extensions>"));
        // A NaN altitude must leave out the ele element instead of printing "NaN".
        Location nan = fix(2, 3, 1_700_000_001_000L);
        nan.setAltitude(Double.NaN);
        assertFalse(TrailRecorder.Gpx.point(nan, false).contains("<ele>"));

        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "trails");
        TrailRecorder.Gpx gpx = new TrailRecorder.Gpx();
        gpx.append(dir, first, false);
        File[] part = dir.listFiles();
        // The name holds the first fix's UTC time to the millisecond, then a number, then
        // ".gpx.part".
        assertTrue(part[0].getName(), part[0].getName().matches("Stag-20231114-221320-000-[0-9]+[.]gpx[.]part"));
        // The part file must already parse after a single append, so the text must close every
        // open element.
        assertEquals("1.0E-5,-122.75", shape(part[0]));
        // Passing true starts a new track segment, which shows as the "|" between the two points.
        gpx.append(dir, nan, true);
        assertEquals("1.0E-5,-122.75 | 2.0,3.0", shape(part[0]));
        // Closing removes the part file and leaves the same name without ".part".
        gpx.close();
        File done = new File(dir, part[0].getName().replace(".part", ""));
        assertFalse(part[0].exists());
        assertEquals("1.0E-5,-122.75 | 2.0,3.0", shape(done));
    }

    @Test public void recoverCutsATornPointAndKeepsTheTime() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String point = TrailRecorder.Gpx.point(fix(1, 2, 1_700_000_000_000L), false);
        File torn = new File(dir, "Stag-a.gpx.part");
        // Simulates a crash mid-write: the header, one whole point, then the first 40 characters
        // of another point, with no closing tail.
        Files.write(torn.toPath(), (TrailRecorder.Gpx.HEAD + point + point.substring(0, 40)).getBytes(StandardCharsets.US_ASCII));
        // The old timestamp lets the test check that recover carries the part file's modification
        // time over to the finished track.
        assertTrue(torn.setLastModified(1_600_000_000_000L));
        File track = TrailRecorder.Gpx.recover(torn);
        assertEquals(new File(dir, "Stag-a.gpx"), track);
        // Only the torn tail is cut; the complete point is kept byte for byte, followed by TAIL.
        assertEquals(TrailRecorder.Gpx.HEAD + point + TrailRecorder.Gpx.TAIL, Files.readString(track.toPath()));
        assertEquals(1_600_000_000_000L, track.lastModified());

        // No complete point: nothing to keep, and the part file stays where it was.
        File empty = new File(dir, "Stag-b.gpx.part");
        Files.write(empty.toPath(), (TrailRecorder.Gpx.HEAD + point.substring(0, 40)).getBytes(StandardCharsets.US_ASCII));
        assertNull(TrailRecorder.Gpx.recover(empty));
        assertTrue(empty.exists());

        // A finished file of the same name is never overwritten.
        File again = new File(dir, "Stag-a.gpx.part");
        Files.write(again.toPath(), (TrailRecorder.Gpx.HEAD + point).getBytes(StandardCharsets.US_ASCII));
        // The part file has the same base name as the track recovered above, so recover must throw
        // rather than replace it, and the earlier content must stay unchanged.
        assertThrows(IOException.class, () -> TrailRecorder.Gpx.recover(again));
        assertEquals(TrailRecorder.Gpx.HEAD + point + TrailRecorder.Gpx.TAIL, Files.readString(track.toPath()));
    }
}
