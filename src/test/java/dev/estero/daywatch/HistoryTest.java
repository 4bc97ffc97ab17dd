/*
 * The two histories the dashboard charts: LinkHistory's losses, returns and check gaps, and
 * SampleHistory's status markers, row throttle and stale cells.
 */
package dev.estero.daywatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class HistoryTest {
    static final String FULL = "Full VIN match", NONE = "No active links";

    @Test public void linkLossesReturnsAndGaps() {
        LinkHistory history = new LinkHistory();
        history.add(0, FULL, 80, 2, true, false);
        history.add(15, NONE, 80, 2, true, false);                  // loss
        history.add(30, FULL, 80, 2, true, false);                  // return
        history.add(45, "No name match", 79, 0, false, true);       // loss
        history.add(60, "Bluetooth disabled", 79, 0, false, true);  // unknown: no return pending
        history.add(75, FULL, 79, 0, false, true);
        history.add(70, NONE, 79, 0, false, true);                  // out of order: dropped
        history.add(90, NONE, 79, 0, false, true);                  // loss
        history.add(150, FULL, 79, 0, false, true);                 // gap: no return
        history.add(200, NONE, 79, 0, false, true);                 // gap: no loss either
        assertEquals(3, history.losses);
        assertEquals(1, history.returns);
        assertEquals(2, history.gaps);
        assertEquals(9, history.series().size());
        assertArrayEquals(new long[] {60, -1, 79, 0, 0, 1}, new ArrayList<>(history.series()).get(4));
    }

    static byte[] state(int status) { byte[] frame = new byte[18]; frame[8] = (byte) status; return frame; }

    @Test public void sampleMarkersAndRows() {
        SampleHistory samples = new SampleHistory();
        Telemetry telemetry = new Telemetry();
        assertNull(samples.observe(telemetry, 1_000, 0, false));   // no frames yet
        telemetry.accept(Telemetry.STATE, state(0x13), 1_000);
        telemetry.accept(Telemetry.LEVEL, new byte[] {55, 0}, 1_000);
        assertEquals("STATUS_ON_PLUG_CHARGE", samples.observe(telemetry, 1_500, 0, false));
        assertNull(samples.observe(telemetry, 5_000, 0, false));   // unchanged within 15 s: no row
        telemetry.accept(Telemetry.STATE, state(0x10), 6_000);
        assertEquals("STATUS_ON_NO_PLUG_NO_CHARGE", samples.observe(telemetry, 6_000, 0, false));
        assertNull(samples.observe(telemetry, 6_900, 0, true));    // forced, same second: replaces
        assertEquals("STATUS_DATA_GAP", samples.observe(telemetry, 21_001, 0, false));
        assertNull(samples.observe(telemetry, 40_000, 0, false));  // the gap is marked once
        List<long[]> rows = new ArrayList<>(samples.series());
        assertEquals(4, rows.size());
        assertArrayEquals(new long[] {1, 55, -1, 7, -1}, rows.get(0));
        assertArrayEquals(new long[] {6, 55, -1, 4, -1}, rows.get(1));
        assertArrayEquals(new long[] {21, -1, -1, -1, -1}, rows.get(2));

        // A new capture starts its own tracking, so an unchanged status is marked again.
        Telemetry next = new Telemetry();
        next.accept(Telemetry.STATE, state(0x10), 50_000);
        assertEquals("STATUS_ON_NO_PLUG_NO_CHARGE", samples.observe(next, 50_000, 0, false));
        assertNull(samples.observe(next, 50_000, 60_000, true));  // before the session began
    }
}
