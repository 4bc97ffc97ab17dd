/*
 * Telemetry's decode cases, one test per frame kind: lengths, ranges and flags that refuse a
 * frame, and a refused frame clearing that kind's earlier readings.
 */
package dev.estero.daywatch;

import static dev.estero.daywatch.Telemetry.CELLS;
import static dev.estero.daywatch.Telemetry.CHARGER;
import static dev.estero.daywatch.Telemetry.LEVEL;
import static dev.estero.daywatch.Telemetry.STATE;
import static dev.estero.daywatch.Telemetry.TEMPS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TelemetryTest {
    final Telemetry telemetry = new Telemetry();

    // A frame of the given length holding these little-endian words from byte 0.
    static byte[] words(int length, int... values) {
        byte[] data = new byte[length];
        for (int i = 0; i < values.length; i++) { data[i * 2] = (byte) values[i]; data[i * 2 + 1] = (byte) (values[i] >> 8); }
        return data;
    }

    boolean accept(int index, byte[] data) {
        telemetry.accept(index, data, 1_000);
        return telemetry.fields[index].valid;
    }

    @Test public void level() {
        assertTrue(accept(LEVEL, words(6, 87, 0xffff, 0xffff)));
        assertEquals(Integer.valueOf(87), telemetry.soc);
        assertFalse(accept(LEVEL, words(2, 101)));
        assertNull(telemetry.soc);
        assertFalse(accept(LEVEL, new byte[3]));
        assertFalse(accept(LEVEL, null));   // still counted as a frame
        assertEquals(4, telemetry.frames);
        assertEquals(1, telemetry.good);
    }

    @Test public void temperatures() {
        // Slots 0-2 are masked (count 3); slot 1 is above 1500 and slot 3 is not masked.
        byte[] frame = words(27, 235, 1501, 100, 300, 0, 0, 0, 0, 0, 0, 0, 0, 0x7);
        frame[26] = 3;
        assertTrue(accept(TEMPS, frame));
        assertArrayEquals(new Double[] {23.5, null, 10.0, null, null, null, null, null, null, null, null, null},
                telemetry.temps);
        frame[26] = 2;
        assertFalse(accept(TEMPS, frame));
        assertNull(telemetry.temps);
        frame[24] = 0x2; frame[26] = 1;   // only the slot above 1500
        assertFalse(accept(TEMPS, frame));
        assertFalse(accept(TEMPS, new byte[26]));
    }

    @Test public void cells() {
        int[] cells = new int[100];
        java.util.Arrays.fill(cells, 36_000);
        cells[7] = 36_100; cells[42] = 36_100;
        assertTrue(accept(CELLS, words(200, cells)));
        assertEquals(360.02, telemetry.packV, 1e-9);
        assertEquals(10.0, telemetry.deltaMv, 1e-9);
        // The lowest and highest keep the first index on ties and print one-based.
        assertTrue(telemetry.report(1_000).contains("groups 100/100 | low #1 3600.0 mV | high #8 3610.0 mV"));
        cells[5] = 9_999;   // out of range: the slot stays empty and the totals are not given
        assertTrue(accept(CELLS, words(200, cells)));
        assertNull(telemetry.cells[5]);
        assertNull(telemetry.packV);
        assertNull(telemetry.deltaMv);
        assertFalse(accept(CELLS, words(200, 50_001)));
        assertNull(telemetry.cells);
        assertFalse(accept(CELLS, new byte[198]));
    }

    @Test public void state() {
        assertTrue(accept(STATE, words(18, 0, 0, 5, 6, 0x12)));
        assertEquals(Boolean.FALSE, telemetry.charging);
        assertEquals(Boolean.TRUE, telemetry.plugged);
        assertEquals(Boolean.TRUE, telemetry.on);
        assertEquals(Integer.valueOf(5), telemetry.alertBits);
        assertEquals(Integer.valueOf(6), telemetry.faultBits);
        assertTrue(accept(STATE, words(18, 0, 0, 0, 0, 0x03)));
        assertEquals(Boolean.TRUE, telemetry.charging);
        assertFalse(accept(STATE, words(18, 0, 0, 0, 0, 0x01)));   // charging without plug
        assertNull(telemetry.charging);
        assertFalse(accept(STATE, words(18, 0, 0, 0, 0, 0xffff)));
        assertFalse(accept(STATE, words(17, 0, 0, 0, 0, 0x12)));
    }

    @Test public void charger() {
        byte[] frame = words(21, 0, 125, 0, 0, 3_300, 80);
        frame[18] = 2;
        assertTrue(accept(CHARGER, frame));
        assertEquals(12.5, telemetry.reportedA, 1e-9);
        assertEquals(Integer.valueOf(3_300), telemetry.maxPowerW);
        assertEquals(Integer.valueOf(80), telemetry.limitPct);
        assertEquals(Integer.valueOf(2), telemetry.chargerTypeRaw);
        frame[18] = 1;
        assertFalse(accept(CHARGER, frame));
        assertNull(telemetry.reportedA);

        // Each word outside its range is dropped alone; with none left the frame fails, though
        // the raw words still print.
        frame = words(19, 0, 1_001, 0, 0, 0, 90);
        assertTrue(accept(CHARGER, frame));
        assertNull(telemetry.reportedA);
        assertEquals(Integer.valueOf(90), telemetry.limitPct);
        assertEquals(Integer.valueOf(0), telemetry.chargerTypeRaw);
        frame = words(19, 0, 1_001, 0, 0, 10_001, 101);
        assertFalse(accept(CHARGER, frame));
        assertNull(telemetry.chargerTypeRaw);
        assertTrue(telemetry.report(1_000).contains("5001 raw LE words at byte offsets 0,2,4,6,8,10,12,14 [0, 1001, 0, 0, 10001, 101, 0, 0]"));
        assertFalse(accept(CHARGER, words(20, 0, 125)));
    }
}
