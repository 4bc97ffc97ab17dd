package dev.estero.daywatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RideDialTest {
    /** Paints through a recording Surface and returns the texts, checking every box stays on screen. */
    private static List<String> paint(RideState state, long now, int width, int height) {
        List<String> texts = new ArrayList<>();
        RideDial.draw(new RideDial.Surface() {
            void inside(float x, float y, float w, float h) {
                assertTrue(x >= 0 && y >= 0 && w > 0 && h > 0 && x + w <= width + .01f && y + h <= height + .01f);
            }
            @Override public void fill(float x, float y, float w, float h, int color) { inside(x, y, w, h); }
            @Override public void text(String value, float x, float y, float w, float h, int color, int face) {
                inside(x, y, w, h);
                texts.add(value);
            }
        }, state, now, "12:34", width, height);
        return texts;
    }

    @Test public void demoShowsReadingsAndDropsOnlyStaleFastOnes() {
        RideState state = new RideState();
        state.begin(RideState.Source.DEMO, 1000);
        state.demo(1000);
        for (int[] size : new int[][]{{1080, 1700}, {1920, 950}, {1017, 950}}) {
            List<String> texts = paint(state, 1000, size[0], size[1]);
            for (String shown : new String[]{"DEMO  /  SIMULATED", "43", "KM/H", "76", "42", "DRIVE", "19.7", "3", "12:34"})
                assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        // Past the fast hold speed, power and rpm go to dashes, while battery and range (slow hold) stay.
        List<String> later = paint(state, 1000 + RideState.FAST + 1, 1080, 1700);
        assertFalse(later.contains("43"));
        assertEquals(3, Collections.frequency(later, RideState.DASH));
        assertTrue(later.contains("76") && later.contains("42") && later.contains("DRIVE"));
    }

    @Test public void noSourceAsksForOneAndDashesEveryNumber() {
        RideState state = new RideState();
        List<String> texts = paint(state, 5000, 1920, 950);
        assertTrue(texts.contains("CHOOSE SOURCE"));
        // Speed, unit, mode and the six cards (session included) all show the dash.
        assertEquals(9, Collections.frequency(texts, RideState.DASH));
    }
}
