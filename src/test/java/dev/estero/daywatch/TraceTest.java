/*
 * Trace's CSV rows (sighting counts, lag and age, empty cells) and its check of a typed target.
 */
package dev.estero.daywatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TraceTest {
    @Test public void rowsCountSightingsOnTheirOwnClock() {
        Trace trace = new Trace(1_000);
        assertEquals("1970-01-01T00:00:00Z,3500,SEEN,3000,500,-70,1,2,55,1,500\n",
                trace.row(0, 4_500, "SEEN", 4_000, -70, true, 2, 55));
        assertNull(trace.row(0, 4_600, "SEEN", 999, -70, true, 2, 55));     // before the start
        assertNull(trace.row(0, 4_600, "SEEN", 4_601, -70, true, 2, 55));   // in the future
        // A late, older sighting counts but leaves the latest in place; 127 dBm and -1 % are blank.
        assertEquals("1970-01-01T00:00:01Z,4000,SEEN,2500,1500,,0,0,,2,1000\n",
                trace.row(1_000, 5_000, "SEEN", 3_500, 127, false, 0, -1));
        assertEquals("1970-01-01T00:00:02Z,5000,HEARTBEAT,,,,1,-1,80,2,2000\n",
                trace.row(2_000, 6_000, "HEARTBEAT", 5_900, -50, true, -1, 80));
    }

    @Test public void check() {
        assertEquals("ab12cd", Trace.check("  ab12cd  "));
        assertEquals("VARG EX_1.2+3-4", Trace.check("VARG EX_1.2+3-4"));
        assertEquals(32, Trace.check("A".repeat(32)).length());
        assertNull(Trace.check("ab12c"));
        assertNull(Trace.check("A".repeat(33)));
        assertNull(Trace.check("ab12cd!"));
    }
}
