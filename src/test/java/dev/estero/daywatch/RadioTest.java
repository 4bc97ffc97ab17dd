/*
 * Radio's rules: how a name ranks against a full VIN or a suffix target, what the 90 s survey
 * counts and which name the filtered scan uses, the rounded survey countdown, and the link text a
 * connection snapshot gives.
 */
package dev.estero.daywatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RadioTest {
    static final String VIN = "1ABCDEFGH12345678";

    @Test public void rank() {
        Radio full = new Radio(" 1abcdefgh12345678 ", 0);
        assertTrue(full.full);
        // A target with spaces around it and in lower case still counts as full, and an exactly
        // equal name (also spaced and lower case) ranks 3.
        assertEquals(3, full.rank(" 1abcdefgh12345678"));
        // Names ending in the last six characters rank 2; names that merely contain them, or share
        // an eight-character prefix, rank 1.
        assertEquals(2, full.rank("VARG 345678"));
        assertEquals(1, full.rank("X345678Y"));
        assertEquals(1, full.rank("1ABCDEFG"));    // an eight-character prefix
        // A seven-character prefix is not enough and ranks 0.
        assertEquals(0, full.rank("1ABCDEF"));
        assertEquals(0, full.rank(null));
        Radio suffix = new Radio("345678", 0);
        assertFalse(suffix.full);
        assertEquals(2, suffix.rank(VIN));
        assertEquals(1, suffix.rank("345678-X"));
    }

    @Test public void surveyCountsAndFilterName() {
        Radio suffix = new Radio("345678", 0);
        assertNull(suffix.filter());
        // A null name is counted as a report but not as named; "345678-X" contains the suffix
        // without ending in it, so it is only a hint.
        assertFalse(suffix.observe(null));
        assertFalse(suffix.observe("345678-X"));
        assertTrue(suffix.observe("Varg-345678"));
        assertTrue(suffix.observe("OTHER-345678"));
        // The filter name keeps the first full match with its original case, not later matches.
        assertEquals("Varg-345678", suffix.filter());   // the first match, as seen
        assertEquals(4, suffix.reports);
        assertEquals(3, suffix.named);
        assertEquals(1, suffix.hints);

        Radio full = new Radio(VIN, 0);
        assertEquals(VIN, full.filter());
        // With a full-VIN target, a rank-2 suffix name counts as a hint, not a match.
        assertFalse(full.observe("VARG 345678"));       // a suffix is only a hint here
        assertEquals(1, full.hints);
        full.survey = false;
        // With the survey off, a match is still recognised, but reports stays at 1, so counting
        // has stopped.
        assertTrue(full.observe(VIN));
        assertEquals(1, full.reports);
    }

    @Test public void remainingRoundsUpToWholeSeconds() {
        Radio radio = new Radio(VIN, 1_000);
        // The survey starts at 1000 and ends at 91000; at 90001 there are 999 ms left, which
        // rounds up to 1 second.
        assertEquals(90, radio.remaining(1_000));
        assertEquals(1, radio.remaining(90_001));
        assertEquals(0, radio.remaining(91_000));
        // Past the end the count clamps to 0 rather than going negative.
        assertEquals(0, radio.remaining(500_000));
        radio.survey = false;
        assertEquals(0, radio.remaining(1_000));
    }

    @Test public void snapshotLinkTextAndStaleness() {
        Radio radio = new Radio(VIN, 0);
        // A radio that has never taken a snapshot is never stale.
        assertFalse(radio.stale(1_000_000));
        String[] expected = {"Unavailable", "No active links", "Full VIN match", "Suffix match only",
                "No names available", "No name match"};
        int[][] readings = {{-1, -1, 0}, {0, 0, 0}, {2, 1, 3}, {2, 1, 2}, {2, 0, 0}, {3, 2, 1}};
        for (int i = 0; i < readings.length; i++) {
            // Each triple is fed in at time 1000 and paired with the expected text at the same
            // index.
            radio.snapshot(readings[i][0], readings[i][1], readings[i][2], 1_000);
            assertEquals(expected[i], radio.link);
        }
        // Staleness begins more than 45 s after the last snapshot: at 46000 it is not stale, at
        // 46001 it is.
        assertFalse(radio.stale(46_000));
        assertTrue(radio.stale(46_001));
    }
}
