package com.tellalin.smilebooth;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165285;
        public static int ic_launcher_foreground = 2131165286;

        public static int ic_smile_top_print = 2131165287;
        public static int ic_smile_top_settings = 2131165288;
        public static int smilebooth_brand_icon = 2131165302;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_SmileBooth = 2131624205;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131755009;
        public static int backup_rules = 2131755008;
        public static int network_security_config = 2131755010;
        public static int share_file_paths = 2131755011;
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034144;
        public static int white = 2131034208;
        public static int teal_200 = 2131034202;
        public static int teal_700 = 2131034203;
        public static int purple_200 = 2131034187;
        public static int purple_500 = 2131034188;
        public static int purple_700 = 2131034189;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558430;

        public static int camera_permission_rationale = 2131558450;
        public static int camera_permission_open_settings = 2131558449;
        public static int camera_permission_request_again = 2131558451;
        public static int camera_permission_denied_soft = 2131558448;
        public static int camera_permission_denied_permanently = 2131558447;
        public static int camera_switch_button = 2131558452;
        public static int camera_lenses_title = 2131558446;
        public static int camera_lenses_none = 2131558445;
        public static int camera_capture_button = 2131558438;
        public static int camera_capturing = 2131558439;
        public static int camera_last_capture_title = 2131558444;
        public static int camera_last_capture_empty = 2131558442;
        public static int camera_last_capture_failed = 2131558443;
        public static int camera_jpeg_valid = 2131558441;
        public static int camera_jpeg_empty = 2131558440;
    }
}
