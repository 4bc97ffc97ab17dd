package dev.estero.daywatch;

final class RideFeed {
    interface Listener { void onStatus(String text); void onValue(String source, Object value); }
    RideFeed(Listener listener) {}
    void start() {}
    void close() {}
}
