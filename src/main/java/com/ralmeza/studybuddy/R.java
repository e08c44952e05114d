package com.ralmeza.studybuddy;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050040;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f070072;
        public static int mascot_boy = 0x7f070073;
        public static int mascot_girl = 0x7f070074;
        public static int mascot_mark = 0x7f070075;
    }

    public static final class font {
        private font() {}
        public static int nunito_variable = 0x7f080000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class raw {
        private raw() {}
        public static int hurray = 0x7f0e0000;
        public static int hurray_license = 0x7f0e0001;
        public static int jingle = 0x7f0e0002;
        public static int nunito_ofl = 0x7f0e0003;
        public static int service_config = 0x7f0e0004;
        public static int supertonic_openrail_m = 0x7f0e0005;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_StudyBuddy = 0x7f10010f;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f120000;
        public static int file_paths = 0x7f120001;
    }
}
