package com.dorlarex.reader;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_bg = 0x7f050035;
        public static int ic_launcher_ink = 0x7f050036;
    }

    public static final class drawable {
        private drawable() {}
        public static int dialog_dark = 0x7f070057;
        public static int ic_launcher_fg = 0x7f07005e;
        public static int ic_launcher_mark = 0x7f07005f;
        public static int ic_launcher_mark_px = 0x7f070060;
        public static int ic_launcher_mono = 0x7f070061;
        public static int ic_launcher_mono_px = 0x7f070062;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_Reader = 0x7f0e010a;
        public static int Theme_Reader_DialogDark = 0x7f0e010b;
        public static int Theme_Reader_DialogLight = 0x7f0e010c;
        public static int Theme_Reader_Unseen = 0x7f0e010d;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_paths = 0x7f100002;
    }
}
