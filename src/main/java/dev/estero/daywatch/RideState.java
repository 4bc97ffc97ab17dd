/*
 * Holds the latest ride readings for a dashboard and turns them into display strings. begin picks
 * a source, then receive, gps or demo feed values, and each accepted number is stored with its
 * timestamp. number, status, mode and session read that state against a clock the caller passes
 * in, and they hide values older than their hold window.
 */
package dev.estero.daywatch;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class RideState {
    static final String DASH = "\u2014";
    static enum Source { OFF, GPS, PILOT, DEMO, LEGACY }
    /**
     * Hold windows in milliseconds. number keeps speed, RPM and power for FAST and everything else
     * for SLOW; gps also rejects fixes older than FAST.
     */
    static final long FAST = 2500, SLOW = 30000;
    static final String MODE = "Live.MAPS.riding_map", UNITS = "derived.userprefs.units.speed",
            READY = "derived.connection_ready", DRIVE = "derived.power.drive_state", SPEED = "Live.SPEED.speed";
    static final String RPM = "Live.SPEED.motor_rpm", POWER = "Live.ESTIMATIONS.motor_power_w";
    static final String RANGE = "Live.ESTIMATIONS.estimated_range_km", PCT = "Battery.SOC.soc_pct";
    private static final Set<String> STATES = new HashSet<>(Arrays.asList("NEUTRAL", "DRIVE", "CRAWL FWD", "CRAWL REV", "STANDBY", "CHARGING", "LOCKED", "OFF"));
    private final Map<String, Double> values = new HashMap<>();
    private final Map<String, Long> times = new HashMap<>();
    Source source = Source.OFF;
    String link = "", units = "", drive = "";
    boolean ready;
    long start, driveAt;
    private boolean firstSpeed;

    /**
     * Switching source clears all readings. PILOT and LEGACY start "Connecting", while GPS and
     * DEMO are ready at once in km/h, with firstSpeed set so their first speed is stored.
     */
    void begin(Source next, long now) { source = next; start = now; reset(); link = next == Source.PILOT ? "Connecting" : ""; if (next == Source.LEGACY) { units = "kmh"; link = "Connecting"; firstSpeed = true; } if (next == Source.GPS || next == Source.DEMO) { units = "kmh"; ready = true; firstSpeed = true; } }
    private void reset() { ready = firstSpeed = false; drive = units = ""; times.clear(); values.clear(); }
    /**
     * Only PILOT uses a link status, and any change wipes the readings; receive accepts data only
     * while link is exactly "Subscribed".
     */
    void status(String next) { if (source == Source.PILOT) { reset(); link = next; } }
    void receive(String name, Object value, long now) {
        // LEGACY accepts only these six keys, and only once ready.
        if (source == Source.LEGACY) { if (!ready || !Arrays.asList(SPEED, MODE, RPM, RANGE, POWER, PCT).contains(name)) return; }
        else if (source != Source.PILOT || !"Subscribed".equals(link)) return;
        // A ready value other than true clears everything but the unit.
        if (READY.equals(name)) { if (Boolean.TRUE.equals(value)) ready = true; else { String old = units; reset(); units = old; } return; }
        // Any unit other than "mph" or "kmh" becomes empty, which makes every later speed invalid.
        // Changing the unit drops the stored speed and rearms the first-sample gate.
        if (UNITS.equals(name)) { String next = "mph".equals(value) ? "mph" : "kmh".equals(value) ? "kmh" : ""; if (!next.equals(units)) { values.remove(SPEED); firstSpeed = false; } units = next; return; }
        if (!ready) return;
        if (DRIVE.equals(name)) { drive = value instanceof String && STATES.contains(value) ? (String) value : ""; driveAt = now; return; }
        if (!(value instanceof Number)) { values.remove(name); if (SPEED.equals(name)) firstSpeed = false; return; }
        double n = ((Number) value).doubleValue(); boolean ok = Double.isFinite(n);
        switch (name) {
            // The first valid speed sample after a gap is dropped; only following samples are stored.
            case SPEED: ok &= n >= -100 && n <= 350 && !units.isEmpty(); if (!ok || !firstSpeed) { firstSpeed = ok; values.remove(name); return; } break;
            case RPM: ok &= Math.abs(n) <= 32768; break;
            case POWER: ok &= n >= -32768 && n <= 32767; break;
            case RANGE: ok &= n >= 0 && n <= 999; break;
            case PCT: ok &= n >= 0 && n <= 100; break;
            case MODE: ok &= n >= 0 && n <= 9 && n == Math.rint(n); break;
            default: return;
        }
        // A reading out of range removes the previous value, so no old number is shown.
        if (ok) put(name, n, now); else values.remove(name);
    }
    private void put(String name, double value, long now) { values.put(name, value); times.put(name, now); }
    /**
     * Converts m/s to the chosen unit and stamps the value with the fix time. A fix that is
     * negative, above 100 m/s, in the future or older than FAST clears the speed.
     */
    void gps(float metersPerSecond, long time, long now, boolean mph) { if (source != Source.GPS) return; units = mph ? "mph" : "kmh"; if (Float.isFinite(metersPerSecond) && metersPerSecond >= 0 && metersPerSecond <= 100 && time <= now && now - time <= FAST) put(SPEED, metersPerSecond * (mph ? 2.2369362921 : 3.6), time); else values.remove(SPEED); }
    /**
     * At t = 0 the speed is 43 and the power is 8300 + 11400 = 19700.
     */
    void demo(long now) { if (source != Source.DEMO) return; double t = (now - start) * .001, x = t * .43, kmh = 43 + Math.sin(x) * 14 + Math.sin(t * .91) * 5; put(SPEED, kmh, now); put(RPM, kmh * 122, now); put(PCT, 76, now); put(RANGE, 42, now); put(MODE, 3, now); put(POWER, 8300 + Math.cos(x) * 11400, now); drive = "DRIVE"; driveAt = now; }
    /**
     * Returns null unless ready and the sample is within its hold. For example, a speed stored at
     * 1000 is shown until 3500.
     */
    Double number(String name, long now) { Long time = times.get(name); long hold = name.equals(SPEED) || name.equals(RPM) || name.equals(POWER) ? FAST : SLOW; return ready && time != null && time <= now && now - time <= hold ? values.get(name) : null; }
    String speedUnit() { return "mph".equals(units) ? "MPH" : "kmh".equals(units) ? "KM/H" : DASH; }
    /**
     * The legacy countdown is 30 s minus the seconds since begin, clamped at zero.
     */
    String status(long now) { if (source == Source.OFF) return "CHOOSE SOURCE"; if (source == Source.DEMO) return "DEMO  /  SIMULATED"; if (source == Source.LEGACY) return ready ? "BLE TEST  /  " + Math.max(0L, 30L - (now - start) / 1000L) + "s" : "BLE TEST  /  WAITING"; if (source == Source.GPS) return number(SPEED, now) == null ? "GPS  /  NO FIX" : "PHONE GPS"; if (!"Subscribed".equals(link)) return "PILOT  /  " + link.toUpperCase(Locale.US); return !ready ? "PILOT  /  NO BIKE" : number(SPEED, now) == null ? "PILOT  /  SPEED STALE" : "VARGPILOT  /  LOCAL"; }
    String mode(long now) { return source == Source.GPS ? "GPS ONLY" : ready && !drive.isEmpty() && now - driveAt <= SLOW ? drive : DASH; }
    /**
     * 125 s gives "02:05", and 3725 s gives "1h 02".
     */
    String session(long now) { if (source == Source.OFF) return DASH; long total = Math.max(0, now - start) / 1000; return total < 3600 ? String.format(Locale.US, "%02d:%02d", total / 60, total % 60) : String.format(Locale.US, "%dh %02d", total / 3600, total / 60 % 60); }
}
