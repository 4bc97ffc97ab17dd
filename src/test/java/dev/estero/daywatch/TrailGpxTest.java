package dev.estero.daywatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The rules of the GPX reader that both imports and recorded rides go through. */
public class TrailGpxTest {
    static final String V11 = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">";

    static List<double[]> read(String xml) throws Exception {
        return TrailGpx.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Points as "lat,lon" with "|" for a segment break, so a whole result compares in one line. */
    static String shape(List<double[]> points) {
        List<String> out = new ArrayList<>();
        for (double[] p : points) out.add(p == null ? "|" : p[0] + "," + p[1]);
        return String.join(" ", out);
    }

    static String track(String points) { return "<trk><trkseg>" + points + "</trkseg></trk></gpx>"; }

    @Test public void namespaces() throws Exception {
        String one = "<trkpt lat=\"1\" lon=\"2\"/>";
        assertEquals("1.0,2.0", shape(read("<gpx>" + track(one))));
        assertEquals("1.0,2.0", shape(read("<gpx xmlns=\"http://www.topografix.com/GPX/1/0\">" + track(one))));
        // Points under elements of another namespace than the root's are not read.
        assertEquals("3.0,4.0", shape(read(
                "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:o=\"http://www.topografix.com/GPX/1/0\">"
                + "<o:trk><o:trkseg><o:trkpt lat=\"1\" lon=\"2\"/></o:trkseg></o:trk>"
                + track("<trkpt lat=\"3\" lon=\"4\"/>"))));
        assertThrows(Exception.class, () -> read("<gpx xmlns=\"urn:other\">" + track(one)));
        assertThrows(Exception.class, () -> read("<kml>" + track(one).replace("gpx", "kml")));
    }

    @Test public void segmentsBreakAtTrackSegmentsRoutesAndRejectedPoints() throws Exception {
        String xml = V11 + "<trk><trkseg><trkpt lat=\"1\" lon=\"2\"/><trkpt lat=\"91\" lon=\"2\"/>"
                + "<trkpt lat=\" .5\" lon=\"5.\"/><trkpt lat=\"1e1\" lon=\"2\"/><trkpt lat=\"3\" lon=\"-180\"/>"
                + "<extensions/><trkpt lat=\"4\" lon=\"4\"><ele>9</ele></trkpt></trkseg>"
                + "<trkseg><trkpt lat=\"" + " ".repeat(48) + "5\" lon=\"5\"/><trkpt lat=\"6\" lon=\"6\"/></trkseg></trk>"
                + "<rte><rtept lat=\"7\" lon=\"7\"/></rte><wpt lat=\"8\" lon=\"8\"/></gpx>";
        assertEquals("1.0,2.0 | 0.5,5.0 | 3.0,-180.0 | 4.0,4.0 | 6.0,6.0 | 7.0,7.0", shape(read(xml)));
        // Only rejected points: an empty result is an error.
        assertThrows(Exception.class, () -> read(V11 + track("<trkpt lat=\"x\" lon=\"1\"/>")));
        assertThrows(Exception.class, () -> read(V11 + "</gpx>"));
    }

    @Test public void limits() throws Exception {
        String point = "<trkpt lat=\"1\" lon=\"1\"/>";
        assertEquals(100_000, read(V11 + track(point.repeat(100_000))).size());
        assertThrows(Exception.class, () -> read(V11 + track(point.repeat(100_001))));
        // gpx, trk, trkseg, trkpt and extensions make 5 levels; 59 more reach the 64 allowed.
        String deep = V11 + track(point + "<trkpt lat=\"2\" lon=\"2\"><extensions>%s</extensions></trkpt>");
        assertEquals(2, read(String.format(deep, "<x>".repeat(59) + "</x>".repeat(59))).size());
        assertThrows(Exception.class, () -> read(String.format(deep, "<x>".repeat(60) + "</x>".repeat(60))));
        // Trailing spaces after the root make an otherwise valid stream one byte over 32 MiB.
        byte[] head = (V11 + track(point)).getBytes(StandardCharsets.US_ASCII);
        InputStream big = new InputStream() {
            long at;
            @Override public int read() { long i = at++; return i < head.length ? head[(int) i] : i < (32 << 20) + 1 ? ' ' : -1; }
        };
        assertThrows(Exception.class, () -> TrailGpx.read(big));
    }

    @Test public void declarationsAndEncoding() throws Exception {
        String valid = V11 + track("<trkpt lat=\"1\" lon=\"2\"/>");
        assertThrows(Exception.class, () -> read("<!DOCTYPE gpx>" + valid));
        assertThrows(Exception.class, () -> read(valid.replace("<trk>", "<!-- <!ENTITY --><trk>")));
        // One byte a read: the declaration is still seen across reads.
        byte[] split = ("<!DOCTYPE gpx>" + valid).getBytes(StandardCharsets.UTF_8);
        InputStream trickle = new ByteArrayInputStream(split) {
            @Override public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 1)); }
        };
        assertThrows(Exception.class, () -> TrailGpx.read(trickle));
        // A byte order mark is skipped; malformed UTF-8 is refused rather than replaced.
        assertArrayEquals(new double[]{1, 2}, read("\uFEFF" + valid).get(0), 0);
        byte[] bad = valid.replace("<trk>", "<trk><name>é</name>").getBytes(StandardCharsets.ISO_8859_1);
        assertThrows(Exception.class, () -> TrailGpx.read(new ByteArrayInputStream(bad)));
    }
}
