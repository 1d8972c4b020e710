package com.huawei.hms.baselegacyapi;

/**
 * Convenience class that offers access to the resources
 * within HMS Core.
 */
public final class R {

    private R() {
    }

    public static final class color {

        public static int emui_color_gray_1 = 0x7f060071;

        public static int emui_color_gray_10 = 0x7f060072;

        public static int emui_color_gray_7 = 0x7f060073;

        private color() {
        }

    }

    public static final class id {

        public static int enable_service_text = 0x7f0a00f2;

        private id() {
        }

    }

    public static final class layout {

        public static int activity_endisable_service = 0x7f0d001f;

        private layout() {
        }

    }

    public static final class string {

        public static int hms_apk_not_installed_hints = 0x7f1300af;

        public static int hms_bindfaildlg_message = 0x7f1300b1;

        public static int hms_bindfaildlg_title = 0x7f1300b2;

        public static int hms_confirm = 0x7f1300b3;

        public static int hms_is_spoof = 0x7f1300b4;

        public static int hms_spoof_hints = 0x7f1300b6;

        private string() {
        }

    }

    public static final class style {

        public static int Base_Translucent = 0x7f140112;

        private style() {
        }

    }

}
