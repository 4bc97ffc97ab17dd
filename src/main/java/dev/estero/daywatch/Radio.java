/*
 * Tracks one diagnostic session against a target given as a 17-character VIN or a shorter suffix.
 * Advertised names are scored against the target, and reports are counted during a 90-second
 * survey window. The latest connection snapshot is cached and a bounded event log is kept. Callers
 * feed names to observe, connection counts to snapshot and notes to record, and they set survey,
 * error and badTimes directly. report turns all of this, plus device state passed in, into a
 * plain-text summary. Nothing is synchronized.
 */
package dev.estero.daywatch;

import java.util.ArrayDeque;
import java.util.Locale;

final class Radio {
        final long start;
        final boolean full;
        private final String target;
        private final String tail;
        int reports;
        int named;
        int hints;
        int badTimes;
        /**
         * -1 means no snapshot yet, which counts and report show as empty or "unknown".
         */
        int links = -1;
        int linkNames = -1;
        String link = "Checking";
        String error = "";
        long linkAt = -1;
        /**
         * While true, observe updates the counters and remaining counts down. Once cleared, both
         * stop and remaining returns 0.
         */
        boolean survey = true;
        String filterName;
        final ArrayDeque<String> events = new ArrayDeque<>();

        /**
         * The target is trimmed and uppercased. Targets shorter than six characters make the tail
         * substring throw.
         */
        Radio(String target, long start) {
            this.start = start;
            this.target = target.trim().toUpperCase(Locale.ROOT);
            full = this.target.matches("[A-Z0-9]{17}");
            tail = this.target.substring(this.target.length() - 6);
        }

        static String clean(String value) {
            return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        }

        // 3 = exact full VIN, 2 = suffix match, 1 = partial hint, 0 = unrelated.
        int rank(String name) {
            // Example with target "1ABCDEFGH12345678" (tail "345678"): a name ending in "345678"
            // scores 2, and "1ABCDEFG" scores 1 as an eight-character prefix. With suffix target
            // "345678", a name ending in it scores 2 and one merely containing it scores 1.
            String value = clean(name);
            if (value.isEmpty()) {
                return 0;
            }
            if (full && value.equals(target)) {
                return 3;
            }
            if (value.endsWith(full ? tail : target)) {
                return 2;
            }
            if (value.contains(tail) || (full && value.length() >= 8 && target.startsWith(value))) {
                return 1;
            }
            return 0;
        }

        String mode() {
            return full ? "Full VIN" : "Suffix";
        }

        String filter() {
            // Null in suffix mode until a matching name has been seen.
            return filterName != null ? filterName : full ? target : null;
        }

        boolean observe(String name) {
            int score = rank(name);
            // In full mode a suffix-only name counts as a hint, not a match; suffix mode can never
            // score 3.
            boolean match = full ? score == 3 : score == 2;
            if (survey) {
                reports++;
                if (!clean(name).isEmpty()) {
                    named++;
                }
                if (!match && score > 0) {
                    hints++;
                }
                // Only the first match is kept, and filter returns it from then on.
                if (match && filterName == null) {
                    filterName = name;
                }
            }
            return match;
        }

        int remaining(long nowMillis) {
            // Rounds up to whole seconds. At 89,001 ms elapsed, (90,000 − 89,001 + 999) / 1,000 =
            // 1, and at 90,000 ms it is 0.
            return survey ? (int) Math.max(0L, (start + 90_000L - nowMillis + 999L) / 1_000L) : 0;
        }

        void snapshot(int total, int named, int ranked, long at) {
            linkAt = at;
            links = total;
            linkNames = named;
            // Checked in order. For example, total 3, named 2, ranked 1 gives "No name match".
            link = total < 0 ? "Unavailable" : total == 0 ? "No active links"
                    : ranked == 3 ? "Full VIN match" : ranked == 2 ? "Suffix match only"
                    : named == 0 ? "No names available" : "No name match";
        }

        boolean stale(long nowMillis) {
            // Never stale before the first snapshot.
            return linkAt >= 0 && nowMillis - linkAt > 45_000L;
        }

        String counts() {
            return links < 0 ? "" : links + " GATT links   /   " + linkNames + " named";
        }

        void record(long nowMillis, String line) {
            // Lines that are not an uppercase token of up to 56 characters are dropped silently.
            // Past 32 entries the oldest is evicted, and entries read like "+12s  LINE".
            if (!line.matches("[A-Z][A-Z0-9_]{0,55}")) {
                return;
            }
            if (events.size() >= 32) {
                events.removeFirst();
            }
            events.addLast("+" + Math.max(0L, nowMillis - start) / 1_000L + "s  " + line);
        }

        /**
         * A scanRssi of 127 means unknown and a trace.last below 0 means none. largestGap is in
         * milliseconds and is printed as whole seconds.
         */
        String report(long nowMillis, String nowText, int androidApi, int battery, int plugType, boolean screenOn,
                      boolean deviceIdle, long largestGap, Trace trace, int scanRssi, String scanStatus) {
            StringBuilder out = new StringBuilder(1_200);
            out.append("Stag for VARG | VARG EX | Android API ").append(androidApi).append('\n');
            out.append("Snapshot UTC ").append(nowText).append(" | elapsed ")
                    .append((nowMillis - start) / 1_000L).append("s\n");
            out.append("Read-only Android diagnostics over Tailscale. Target format: ").append(mode()).append('\n');
            out.append("Active GATT linked names (system-wide, cached): ")
                    .append(stale(nowMillis) ? "Stale" : link)
                    .append(" | connections ").append(links < 0 ? "unknown" : links)
                    .append(" | named ").append(linkNames < 0 ? "unknown" : linkNames)
                    .append(" | sample age ").append(linkAt < 0 ? "unknown" : (nowMillis - linkAt) / 1_000L + "s").append('\n');
            out.append("Nearby BLE during first 90s: ").append(reports).append(" reports, ")
                    .append(named).append(" named, ").append(hints).append(" partial hints, ")
                    .append(remaining(nowMillis)).append("s left\n");
            out.append("Scan: ").append(scanStatus)
                    .append(error.isEmpty() ? "" : " / " + error)
                    .append(" | rejected target timestamps ").append(badTimes).append('\n');
            out.append("Matching name observations (max 1/s): ").append(trace.total)
                    .append(" | latest ").append(trace.last < 0 ? "none"
                            : (nowMillis - trace.last) / 1_000L + "s ago")
                    .append(" | last RSSI ").append(scanRssi == 127 ? "unknown" : scanRssi + " dBm").append('\n');
            out.append("Phone battery ").append(battery >= 0 ? battery + "%" : "unknown")
                    .append(" | power ").append(plugType == 0 ? "Battery"
                    : plugType == 1 ? "AC" : plugType == 2 ? "USB" : plugType == 4 ? "Wireless"
                    : plugType == 8 ? "Dock" : "Unknown")
                    .append(" | screen on ").append(screenOn)
                    .append(" | idle ").append(deviceIdle)
                    .append(" | longest heartbeat interval ").append(largestGap / 1_000L).append("s (nominal 15s)\n");
            out.append("Links and broadcasts are separate. Names are hints. Phone battery is separate from any experimental bike sample.\n");
            out.append("Recent events in elapsed time (MARK entries are user notes only):");
            // Events are listed oldest first, each on its own line, with no trailing newline.
            for (String event : events) {
                out.append('\n').append(event);
            }
            return out.toString();
        }
    }
