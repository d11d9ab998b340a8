package net.selsanor.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int dt_splash_bg = 0x7f050032;
        public static int dtw_acc = 0x7f050033;
        public static int dtw_bg = 0x7f050034;
        public static int dtw_ink = 0x7f050035;
        public static int dtw_line = 0x7f050036;
        public static int dtw_muted = 0x7f050037;
        public static int dtw_on_acc = 0x7f050038;
        public static int dtw_press = 0x7f050039;
        public static int dtw_track = 0x7f05003a;
        public static int ic_launcher_background = 0x7f050041;
    }
    public static final class drawable {
        private drawable() {}

        public static int dt_splash_v1 = 0x7f07005a;
        public static int dt_tv_banner = 0x7f07005b;
        public static int dt_widget_bar = 0x7f07005c;
        public static int dt_widget_bg = 0x7f07005d;
        public static int dt_widget_btn = 0x7f07005e;
        public static int ic_launcher_background = 0x7f070065;
        public static int ic_launcher_foreground = 0x7f070066;
        public static int splash = 0x7f070075;
    }
    public static final class font {
        private font() {}

        public static int dt_vazirmatn = 0x7f080000;
        public static int dt_vazirmatn_bold = 0x7f080001;
        public static int dt_vazirmatn_regular = 0x7f080002;
    }
    public static final class id {
        private id() {}

        public static int dtw_approx = 0x7f090054;
        public static int dtw_bar = 0x7f090055;
        public static int dtw_brand = 0x7f090056;
        public static int dtw_brand_big = 0x7f090057;
        public static int dtw_btn = 0x7f090058;
        public static int dtw_cap = 0x7f090059;
        public static int dtw_count = 0x7f09005a;
        public static int dtw_left = 0x7f09005b;
        public static int dtw_line = 0x7f09005c;
        public static int dtw_num = 0x7f09005d;
        public static int dtw_root = 0x7f09005e;
        public static int dtw_today = 0x7f09005f;
        public static int dtw_today_label = 0x7f090060;
    }
    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
        public static int dt_widget_small = 0x7f0c001f;
        public static int dt_widget_wide = 0x7f0c0020;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }
    public static final class raw {
        private raw() {}

        public static int dt_tv_keys_v1 = 0x7f0e0000;
    }
    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
        public static int custom_url_scheme = 0x7f0f0024;
        public static int download_failed = 0x7f0f0025;
        public static int download_started = 0x7f0f0026;
        public static int dtl_body = 0x7f0f0027;
        public static int dtl_go = 0x7f0f0028;
        public static int dtl_later = 0x7f0f0029;
        public static int dtl_title = 0x7f0f002a;
        public static int dtw_approx = 0x7f0f002b;
        public static int dtw_brand = 0x7f0f002c;
        public static int dtw_btn_open = 0x7f0f002d;
        public static int dtw_btn_q = 0x7f0f002e;
        public static int dtw_btn_signin = 0x7f0f002f;
        public static int dtw_cap = 0x7f0f0030;
        public static int dtw_cap_short = 0x7f0f0031;
        public static int dtw_desc = 0x7f0f0032;
        public static int dtw_done = 0x7f0f0033;
        public static int dtw_exam = 0x7f0f0034;
        public static int dtw_exam_today = 0x7f0f0035;
        public static int dtw_exam_today_short = 0x7f0f0036;
        public static int dtw_left = 0x7f0f0037;
        public static int dtw_name_small = 0x7f0f0038;
        public static int dtw_name_wide = 0x7f0f0039;
        public static int dtw_plain_line = 0x7f0f003a;
        public static int dtw_rest = 0x7f0f003b;
        public static int dtw_say_days = 0x7f0f003c;
        public static int dtw_say_open = 0x7f0f003d;
        public static int dtw_signin_line = 0x7f0f003e;
        public static int dtw_sim = 0x7f0f003f;
        public static int dtw_today = 0x7f0f0040;
        public static int package_name = 0x7f0f0042;
        public static int title_activity_main = 0x7f0f0045;
        public static int upd_allow = 0x7f0f0046;
        public static int upd_body = 0x7f0f0047;
        public static int upd_downloading = 0x7f0f0048;
        public static int upd_failed = 0x7f0f0049;
        public static int upd_force_body = 0x7f0f004a;
        public static int upd_force_title = 0x7f0f004b;
        public static int upd_later = 0x7f0f004c;
        public static int upd_now = 0x7f0f004d;
        public static int upd_title = 0x7f0f004e;
        public static int webview_old_body = 0x7f0f004f;
        public static int webview_old_later = 0x7f0f0050;
        public static int webview_old_title = 0x7f0f0051;
        public static int webview_old_update = 0x7f0f0052;
    }
    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
        public static int AppTheme_NoActionBarLaunch = 0x7f100007;
        public static int DtwBrand = 0x7f1000ab;
        public static int DtwBrandBig = 0x7f1000ac;
        public static int DtwBtn = 0x7f1000ad;
        public static int DtwCap = 0x7f1000ae;
        public static int DtwFine = 0x7f1000af;
        public static int DtwLeft = 0x7f1000b0;
        public static int DtwLine = 0x7f1000b1;
        public static int DtwNum = 0x7f1000b2;
        public static int DtwNumSmall = 0x7f1000b3;
        public static int DtwText = 0x7f1000b4;
    }
    public static final class xml {
        private xml() {}

        public static int config = 0x7f120000;
        public static int dt_widget_small_info = 0x7f120001;
        public static int dt_widget_wide_info = 0x7f120002;
        public static int file_paths = 0x7f120003;
    }
}
