package dev.estero.daywatch;

final class RideDial {
    interface Surface {
        void fill(float x, float y, float width, float height, int color);
        void text(String value, float x, float y, float width, float height, int color, int face);
    }
    static void draw(Surface surface, RideState state, long now, String clock, int width, int height) {}
}
