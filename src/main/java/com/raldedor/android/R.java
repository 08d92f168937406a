package com.raldedor.android;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0b0000;
        public static int print_assist_description = 0x7f0b0013;
        public static int print_assist_label = 0x7f0b0014;

        private string() {}
    }

    public static final class style {
        public static int Theme_RaldeDor = 0x7f0c0005;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int print_assist_accessibility_service = 0x7f0e0002;
        public static int usb_device_filter = 0x7f0e0003;

        private xml() {}
    }
}
