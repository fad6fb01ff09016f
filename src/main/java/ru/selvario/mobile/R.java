package ru.selvario.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int icon = 0x7f000000;
    }

    public static final class xml {
        private xml() {}
        public static int network = 0x7f010000;
    }
}
