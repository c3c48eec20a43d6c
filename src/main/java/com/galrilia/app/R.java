package com.galrilia.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        /** آیکن کوچک نوار اعلان. */
        public static int ic_notify = 0x7f050006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090002;
        public static int ic_launcher_foreground = 0x7f090001;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f030002;
        /** رنگ پس‌زمینهٔ آداپتیو آیکن launcher. */
        public static int ic_launcher_background = 0x7f030006;
        public static int brand = 0x7f030003;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0b0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
    }
}
