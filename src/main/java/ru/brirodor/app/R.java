package ru.brirodor.app;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int background = 0x7f020002;
        public static int brand = 0x7f020003;
        public static int ic_launcher_background = 0x7f020006;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_notification = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Compressor = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f0c0000;
    }
}
