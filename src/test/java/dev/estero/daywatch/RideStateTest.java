/*
 * Exercises RideState as plain Java: which source may write, how the first speed after a gap is
 * dropped, how long readings stay visible, and what the GPS and legacy sources refuse. Every check
 * starts a source with begin and a time in ms, feeds it through receive, status, gps or demo, and
 * then reads number, mode, status or speedUnit at a chosen time. A null from number means the
 * reading is not shown, and DASH is what the text fields show instead.
 */
package dev.estero.daywatch;

import static dev.estero.daywatch.RideState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/* The rules the ride dial rests on; RideState is plain Java, so no Android host is needed. */
public class RideStateTest {
    /* A VargPilot feed that is subscribed, has a bike and reports km/h. */
    private static RideState pilot() {
        // Everything happens at time 0 and in this order: begin, then the Subscribed status, then
        // READY, then the km/h unit.
        RideState s = new RideState();
        s.begin(Source.PILOT, 0);
        s.status("Subscribed");
        s.receive(READY, true, 0);
        s.receive(UNITS, "kmh", 0);
        return s;
    }

    @Test public void switchingSourceClearsReadingsAndOnlyTheLiveSourceWrites() {
        RideState s = new RideState();
        s.begin(Source.DEMO, 0);
        s.demo(0);
        // demo writes a speed of 43 and the DRIVE mode.
        assertEquals(43.0, s.number(SPEED, 0), 1e-9);
        assertEquals("DRIVE", s.mode(0));
        // Beginning GPS clears the demo readings, and the demo call at 200 no longer writes
        // because GPS is now the live source.
        s.begin(Source.GPS, 100);
        assertNull(s.number(SPEED, 100));
        s.demo(200);
        assertNull(s.number(SPEED, 200));
        assertEquals("GPS  /  NO FIX", s.status(200));
        assertEquals("GPS ONLY", s.mode(200));

        s.begin(Source.PILOT, 300);
        // This gps call comes while PILOT is the source, so it must leave no speed behind.
        s.gps(10f, 300, 300, false);
        // Before Subscribed, both READY and the battery value are ignored, so PCT stays null and
        // the status reads CONNECTING.
        s.receive(READY, true, 300);
        s.receive(PCT, 50, 300);
        assertNull(s.number(PCT, 300));
        assertEquals("PILOT  /  CONNECTING", s.status(300));
        s.status("Subscribed");
        // The feed is subscribed but READY has not been accepted yet, so the status reads NO BIKE.
        assertEquals("PILOT  /  NO BIKE", s.status(300));
        s.receive(READY, true, 300);
        s.receive(PCT, 50, 300);
        assertEquals(50.0, s.number(PCT, 300), 0);
        // There is a bike but no speed has arrived yet, which gives SPEED STALE.
        assertEquals("PILOT  /  SPEED STALE", s.status(300));
        // The Closed status drops the readings that were held.
        s.status("Closed");
        assertNull(s.number(PCT, 300));
        assertEquals("PILOT  /  CLOSED", s.status(300));
        s.begin(Source.OFF, 400);
        assertEquals("CHOOSE SOURCE", s.status(400));
    }

    @Test public void firstSpeedAfterEveryGapIsDropped() {
        RideState s = pilot();
        // A first sample of 20 at time 0 is swallowed by the gate, and the next one, 21, is shown
        // and turns the status LOCAL.
        s.receive(SPEED, 20, 0);
        assertNull(s.number(SPEED, 0));
        s.receive(SPEED, 21, 10);
        assertEquals(21.0, s.number(SPEED, 10), 0);
        assertEquals("VARGPILOT  /  LOCAL", s.status(10));
        // A missing value, an out-of-range one and a unit change each rearm the gate.
        for (Object gap : new Object[]{"n/a", 351}) {
            // A text value, and 351 as an out-of-range speed, each count as a gap: the 22 that
            // follows is dropped and 23 is shown.
            s.receive(SPEED, gap, 20);
            s.receive(SPEED, 22, 30);
            assertNull(s.number(SPEED, 30));
            s.receive(SPEED, 23, 40);
            assertEquals(23.0, s.number(SPEED, 40), 0);
        }
        // Changing the unit clears the speed and rearms the gate, so 24 is dropped and 25 is shown
        // in MPH.
        s.receive(UNITS, "mph", 50);
        assertNull(s.number(SPEED, 50));
        s.receive(SPEED, 24, 60);
        assertNull(s.number(SPEED, 60));
        s.receive(SPEED, 25, 70);
        assertEquals(25.0, s.number(SPEED, 70), 0);
        assertEquals("MPH", s.speedUnit());
        // An unknown unit makes every speed invalid.
        s.receive(UNITS, "knots", 80);
        s.receive(SPEED, 26, 90);
        s.receive(SPEED, 27, 100);
        assertNull(s.number(SPEED, 100));
        assertEquals(DASH, s.speedUnit());
    }

    @Test public void valuesShowOnlyWithinTheirHold() {
        RideState s = pilot();
        // The 20 is the sample the gate drops, so the readings below come from the 21.
        s.receive(SPEED, 20, 1000);
        s.receive(SPEED, 21, 1000);
        s.receive(PCT, 80, 1000);
        s.receive(DRIVE, "DRIVE", 1000);
        // Holds are inclusive: a speed taken at 1000 shows at 1000 + FAST and is gone 1 ms later,
        // and PCT behaves the same way with SLOW.
        assertEquals(21.0, s.number(SPEED, 1000 + FAST), 0);
        assertNull(s.number(SPEED, 1001 + FAST));
        assertEquals(80.0, s.number(PCT, 1000 + SLOW), 0);
        assertNull(s.number(PCT, 1001 + SLOW));
        assertNull("a sample from the future", s.number(PCT, 999));
        assertEquals("DRIVE", s.mode(1000 + SLOW));
        assertEquals(DASH, s.mode(1001 + SLOW));
        // An unknown drive state is shown as DASH rather than as the raw text.
        s.receive(DRIVE, "WARP", 2000);
        assertEquals(DASH, s.mode(2000));
        // An out-of-range reading removes the last good one.
        s.receive(PCT, 101, 2000);
        assertNull(s.number(PCT, 2000));
        // Losing the bike clears everything but the unit.
        s.receive(RANGE, 40, 2000);
        // READY false drops RANGE along with the rest, but the unit survives.
        s.receive(READY, false, 2000);
        assertNull(s.number(RANGE, 2000));
        assertEquals("KM/H", s.speedUnit());
    }

    @Test public void gpsAndLegacyRefuseWhatTheirSourceCannotGive() {
        RideState s = new RideState();
        s.begin(Source.GPS, 0);
        // The first fix is refused as stale, and the second because 101 m/s is over the 100 m/s
        // limit.
        s.gps(10f, 0, FAST + 1, false);
        assertNull("stale fix", s.number(SPEED, 0));
        s.gps(101f, 0, 0, false);
        assertNull("faster than 100 m/s", s.number(SPEED, 0));
        s.begin(Source.LEGACY, 0);
        s.receive(PCT, 70, 0);
        // Legacy takes readiness from the field directly, and the PCT received before it is still
        // not shown.
        s.ready = true;
        s.receive(DRIVE, "DRIVE", 0);
        assertNull("before listening", s.number(PCT, 0));
        assertEquals("no drive state over legacy", DASH, s.mode(0));
        assertEquals("BLE TEST  /  0s", s.status(40_000));
    }
}
