/*
 * Paints the ride display from a RideState onto a Surface: a header with the source status and the
 * clock, the speed with its unit and the drive mode, and six cards for battery, range, motor power,
 * motor rpm, riding map and session time. Every box is worked out from the width and height alone,
 * and the Surface does the drawing, so this class has no Android types and can be read back in a
 * test. Readings come only from RideState.number at the passed time, so anything stale or not yet
 * ready shows as RideState.DASH instead of an old value.
 */
package dev.estero.daywatch;

import java.util.Locale;

final class RideDial {
    interface Surface {
        void fill(float x, float y, float width, float height, int color);
        /** face: 0 regular, 1 bold, 2 black. The text is fitted to and centred in its box. */
        void text(String value, float x, float y, float width, float height, int color, int face);
    }

    private static final int BACKGROUND = 0xFF101212, ACCENT = 0xFFCBFF49, TEXT = 0xFFF2F5EE,
            MUTED = 0xFFB2BBB8, CARD = 0xFF1C2020;
    private static final String[] LABELS = {"BATTERY %", "RANGE KM", "POWER KW", "MOTOR RPM", "RIDING MAP", "SESSION"};

    static void draw(Surface surface, RideState state, long now, String clock, int width, int height) {
        // A view not laid out yet has no room; painting nothing is the same as painting an empty box.
        if (width <= 0 || height <= 0) return;
        surface.fill(0, 0, width, height, BACKGROUND);

        // Spacing follows the shorter side, so the dial reads the same alone or beside the map.
        float pad = Math.min(width, height) * .04f, header = Math.min(width, height) * .08f;
        float inner = width - 2 * pad;
        surface.text(state.status(now), pad, pad, inner * .72f, header, ACCENT, 1);
        surface.text(clock, pad + inner * .76f, pad, inner * .24f, header, MUTED, 1);

        // A clearly wide dial puts the speed left of the cards; otherwise (tall, or the squarish
        // half screen beside the map) the speed sits above them. Wide uses 2 card columns, else 3.
        float top = pad * 2 + header, body = height - top - pad;
        boolean wide = width > height * 1.25f;
        float speedWidth = wide ? inner * .52f : inner, speedHeight = wide ? body : body * .55f;
        float cardsX = wide ? pad + speedWidth + pad : pad, cardsY = wide ? top : top + speedHeight + pad;
        float cardsWidth = wide ? inner - speedWidth - pad : inner, cardsHeight = wide ? body : body - speedHeight - pad;

        Double speed = state.number(RideState.SPEED, now);
        surface.text(whole(speed), pad, top, speedWidth, speedHeight * .6f, TEXT, 2);
        surface.text(state.speedUnit(), pad, top + speedHeight * .62f, speedWidth, speedHeight * .13f, MUTED, 1);
        surface.text(state.mode(now), pad, top + speedHeight * .8f, speedWidth, speedHeight * .17f, ACCENT, 1);

        // Power arrives in watts; kW with one decimal stays short enough to read at a glance.
        Double power = state.number(RideState.POWER, now);
        String[] values = {
            whole(state.number(RideState.PCT, now)), whole(state.number(RideState.RANGE, now)),
            power == null ? RideState.DASH : String.format(Locale.US, "%.1f", power / 1000),
            whole(state.number(RideState.RPM, now)), whole(state.number(RideState.MODE, now)),
            state.session(now)
        };
        int columns = wide ? 2 : 3, rows = LABELS.length / columns;
        float gap = pad / 2, cardWidth = (cardsWidth - gap * (columns - 1)) / columns;
        float cardHeight = (cardsHeight - gap * (rows - 1)) / rows;
        for (int i = 0; i < LABELS.length; i++) {
            float x = cardsX + (i % columns) * (cardWidth + gap), y = cardsY + (i / columns) * (cardHeight + gap);
            float margin = cardWidth * .08f;
            surface.fill(x, y, cardWidth, cardHeight, CARD);
            surface.text(LABELS[i], x + margin, y + cardHeight * .1f, cardWidth - 2 * margin, cardHeight * .22f, MUTED, 0);
            surface.text(values[i], x + margin, y + cardHeight * .38f, cardWidth - 2 * margin, cardHeight * .5f, TEXT, 2);
        }
    }

    /** Rounds to a whole number, or gives the dash for a reading that number withheld. */
    private static String whole(Double value) {
        return value == null ? RideState.DASH : Long.toString(Math.round(value));
    }
}
