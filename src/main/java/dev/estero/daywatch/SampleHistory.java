/*
 * Keeps a downsampled battery history from a Telemetry snapshot. Each row that passes the throttle
 * holds seconds since seen, soc, delta ×10, status flags and amps ×10, with -1 for any stale
 * field. observe also returns a marker when the on, plugged or charging flags change or go stale,
 * and series exposes the live deque.
 */
package dev.estero.daywatch;

import java.util.ArrayDeque;
import java.util.Collection;

final class SampleHistory {
    private final ArrayDeque<long[]> data = new ArrayDeque<>();
    private Telemetry previous;
    private long last = -1, stateAt = -1;
    private int flags = -1;

    Collection<long[]> series() {
        return data;
    }

    static boolean fresh(Telemetry.Field field, long now) {
        return Boolean.TRUE.equals(field.valid) && field.at >= 0 && now >= field.at && now - field.at <= 15000;
    }

    String observe(Telemetry observed, long now, long seen, boolean force) {
        if (observed == null || observed.frames == 0 || now < seen) {
            return null;
        }
        // A different Telemetry instance restarts change tracking, so its first fresh status
        // always yields a marker.
        if (previous != observed) {
            previous = observed;
            flags = -1;
            last = -1;
            stateAt = -1;
        }
        Telemetry.Field statusField = observed.fields[Telemetry.STATE];
        String marker = null;
        // Bit flags: 4 = on, 2 = plugged, 1 = charging; -1 when the status is not fresh.
        int state = -1;
        if (fresh(statusField, now)) {
            state = (observed.on ? 4 : 0) | (observed.plugged ? 2 : 0) | (observed.charging ? 1 : 0);
            if (flags != state) {
                marker = "STATUS_" + (observed.on ? "ON" : "OFF")
                        + (observed.plugged ? "_PLUG" : "_NO_PLUG")
                        + (observed.charging ? "_CHARGE" : "_NO_CHARGE");
            }
            stateAt = statusField.at;
        } else if (flags != -1 && stateAt >= 0) {
            // A gap is reported once, because flags becomes -1 below.
            marker = "STATUS_DATA_GAP";
        }
        flags = state;
        // Without force or a marker, a row is written at most every 15 s.
        if (!force && last >= 0 && now - last < 15000 && marker == null) {
            return null;
        }
        long soc = fresh(observed.fields[Telemetry.LEVEL], now) && observed.soc != null ? observed.soc.intValue() : -1;
        // The value is scaled by ten and rounded, so 12.34 becomes 123.
        long delta = fresh(observed.fields[Telemetry.CELLS], now) && observed.deltaMv != null ? Math.round(observed.deltaMv.doubleValue() * 10.0) : -1;
        long amps = fresh(observed.fields[Telemetry.CHARGER], now) && observed.reportedA != null ? Math.round(observed.reportedA.doubleValue() * 10.0) : -1;
        long offset = (now - seen) / 1000;
        // A row in the same whole second replaces the previous one, and once the deque holds 3000
        // rows the oldest is dropped.
        if (!data.isEmpty() && data.getLast()[0] == offset) {
            data.removeLast();
        }
        if (data.size() >= 3000) {
            data.removeFirst();
        }
        data.add(new long[] {offset, soc, delta, state, amps});
        last = now;
        return marker;
    }
}
