/*
 * Formats CSV rows for a timed event log whose columns are given by HEADER, with times measured
 * from a fixed start. row keeps a running sighting count and the latest delivery time, which age
 * then reads, so rows must come in order from one instance. check and match are standalone
 * helpers: one validates a typed identifier, the other compares it case-insensitively against the
 * end of another name.
 */
package dev.estero.daywatch;

import java.time.Instant;
import java.util.Locale;

final class Trace {
    static final String HEADER = "utc_recorded,elapsed_ms,event,advertisement_ms,delivery_lag_ms,rssi_dbm,phone_interactive,phone_power,phone_battery_pct,sightings,latest_age_ms\n";
    static final String[] TAGS = {"BIKE_WAKE_BUTTON", "BIKE_INDICATOR_CHANGED", "APP_OPENED",
            "APP_CLOSED", "CHARGER_CONNECTED", "CHARGER_DISCONNECTED",
            "CHARGING_OBSERVED", "CHARGING_ENDED", "OTHER"};
    final long start; int total; long last = -1;

    /**
     * Returns the trimmed text only if it has 6 to 32 characters, all letters, digits, space,
     * underscore, dot, plus or minus; otherwise returns null.
     */
    static String check(String text) {
        String value = text.trim();
        return value.length() < 6 || value.length() > 32
                || !value.matches("[a-zA-Z0-9 _.+-]+") ? null : value;
    }

    /**
     * Matches the end of current while ignoring case, e.g. expected ab12cd matches DEVICE-AB12CD;
     * a null on either side never matches.
     */
    static boolean match(String expected, String current) {
        return expected != null && current != null && current.length() >= expected.length()
                && current.toUpperCase(Locale.ROOT).endsWith(expected.toUpperCase(Locale.ROOT));
    }

    Trace(long start) { this.start = start; }
    String age(long now) { return last < 0 ? "" : Long.toString(now - last); }

    String row(long recordedAt, long now, String event, long deliveredAt, int rssi,
               boolean interactive, int power, int battery) {
        // Only SEEN events count as sightings. A sighting delivered before start or after now
        // yields null and changes no counter. last keeps the largest delivery time, so an older
        // sighting that arrives late cannot move it back.
        boolean sighting = event.equals("SEEN");
        if (sighting) {
            if (deliveredAt < start || deliveredAt > now) return null;
            total++; last = Math.max(deliveredAt, last);
        }
        // Example: start 1000, delivered 4000 and now 4500 give advertisement 3000, lag 500 and
        // latest age 500. Non-sighting rows leave those three cells empty, and an rssi of 127 or a
        // negative battery also writes an empty cell.
        return Instant.ofEpochMilli(recordedAt) + "," + (now - start) + "," + event + ","
                + (sighting ? deliveredAt - start + "," + (now - deliveredAt) + ","
                + (rssi == 127 ? "" : Integer.valueOf(rssi)) : ",,")
                + "," + (interactive ? 1 : 0) + "," + power + ","
                + (battery >= 0 ? Integer.valueOf(battery) : "") + ","
                + total + "," + age(now) + "\n";
    }
}
