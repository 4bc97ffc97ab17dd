package dev.estero.daywatch;

public final class R {
    public static final class color {
        public static final int launcher_background = 0x7f010000;
    }

    public static final class drawable {
        public static final int delta_launcher = 0x7f020000;
        public static final int delta_mark = 0x7f020001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class style {
        public static final int Theme = 0x7f040000;
    }
}
