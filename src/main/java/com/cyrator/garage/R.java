package com.cyrator.garage;

public final class R {
    private R() { }

    public static final class drawable {
        public static int cyrator_icon = 0x7f060013;

        private drawable() { }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() { }
    }
}
