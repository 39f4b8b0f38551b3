package com.prirelia.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int logo_xqf = 2130968586;
        public static int pay_qr_10000 = 2130968600;
        public static int promo_share_placeholder = 2130968602;
        public static int promo_share = 2130968601;
        public static int device_qr_sample = 2130968576;
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int ic_pay_qr_placeholder = 2130968585;

        private drawable() {}
    }
    public static final class color {
        public static int brand_gold = 2130837506;
        public static int brand_gold_dark = 2130837507;
        public static int brand_gold_light = 2130837508;
        public static int ic_launcher_background = 2130837511;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int app_slogan = 2131296258;

        private string() {}
    }

    public static final class style {
        public static int Theme_PrireLia = 2131361802;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131492864;

        private xml() {}
    }
}
