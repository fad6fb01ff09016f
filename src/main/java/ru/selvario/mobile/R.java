package ru.selvario.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int icon;
        static {
            int index = 0x7f000000;
            icon = index++;
        }
    }

    public static final class xml {
        private xml() {}
        public static int network;
        static {
            int index = 0x7f010000;
            network = index++;
        }
    }
}
