/*
 * Keeps a bounded time series of link-state samples and counts three things from them: drops from
 * a full link to no link, recoveries back to a full link after such a drop, and check gaps longer
 * than 45 seconds. add turns the link text into 1, 0 or -1 and updates the counters against the
 * previous sample, then appends the row. series exposes the live deque and summary formats the
 * counters.
 */
package dev.estero.daywatch;

import java.util.ArrayDeque;
import java.util.Collection;

final class LinkHistory {
    private final ArrayDeque<long[]> points = new ArrayDeque<>(); // s, 1 full/0 none/-1 other, battery, power, screen, idle
    private long previous = -1;
    private int last = -1;
    private boolean waiting;
    int losses;
    int returns;
    int gaps;

    Collection<long[]> series() {
        return points;
    }

    void add(long elapsed, String link, int battery, int power, boolean screen, boolean idle) {
        if (elapsed < 0 || elapsed < previous) return;
        // Any link text other than these three strings becomes -1. A -1 sample clears a pending
        // recovery, so a later full match is not counted as a return.
        int state = "Full VIN match".equals(link) ? 1 : "No active links".equals(link)
                || "No name match".equals(link) ? 0 : -1;
        // A gap such as 100 s to 150 s counts once and clears the previous state, so a drop that
        // spans the gap is not counted as a loss.
        if (previous >= 0 && elapsed - previous > 45) {
            gaps++;
            last = -1;
            waiting = false;
        }
        if (state < 0) waiting = false;
        if (last == 1 && state == 0) {
            losses++;
            waiting = true;
        }
        if (state == 1 && waiting) {
            returns++;
            waiting = false;
        }
        // The series is capped at 3000 rows, and the oldest row is dropped first.
        if (points.size() >= 3000) points.removeFirst();
        points.add(new long[] {elapsed, state, battery, power, screen ? 1 : 0, idle ? 1 : 0});
        previous = elapsed;
        last = state;
    }

    String summary() {
        return "Full-name link observations | losses " + losses + " | returns " + returns
                + " | check gaps >45s " + gaps + " | bike sleep unconfirmed\n";
    }
}
