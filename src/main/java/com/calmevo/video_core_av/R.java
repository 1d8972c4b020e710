package com.calmevo.video_core_av;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int privator_core_av_bringToFront = 0x7f040056;

        public static int privator_core_av_corner_radius = 0x7f040057;

        public static int privator_core_av_mirror = 0x7f040058;

        public static int privator_core_av_putAboveEverything = 0x7f040059;

        public static int privator_core_av_round = 0x7f04005a;

        private attr() {
        }
    }

    public static final class id {
        public static int video = 0x7f0a027f;

        private id() {
        }
    }

    public static final class layout {
        public static int privator_core_av_video_stream_view = 0x7f0d0024;

        public static int privator_core_av_view = 0x7f0d0025;

        private layout() {
        }
    }

    public static final class style {
        public static int PrivatorCoreAvPermissionsDialogFragmentStyle = 0x7f140007;

        private style() {
        }
    }

    public static final class styleable {
        public static int PrivatorCoreAvStreamViewStyle_privator_core_av_mirror = 0x00000000;

        public static int PrivatorCoreAvVideoStreamViewStyle_privator_core_av_corner_radius = 0x00000000;

        public static int PrivatorCoreAvVideoStreamViewStyle_privator_core_av_mirror = 0x00000001;
        public static int PrivatorCoreAvVideoStreamViewStyle_privator_core_av_round = 0x00000002;
        public static int[] PrivatorCoreAvStreamViewStyle = new int[]{
                0x7f040058
        };
        public static int[] PrivatorCoreAvVideoStreamViewStyle = new int[]{
                0x7f040057, 0x7f040058, 0x7f04005a
        };

        public static int PrivatorCoreAvViewStyle_privator_core_av_bringToFront = 0x00000000;
        public static int PrivatorCoreAvViewStyle_privator_core_av_mirror = 0x00000001;
        public static int PrivatorCoreAvViewStyle_privator_core_av_putAboveEverything = 0x00000002;
        public static int[] PrivatorCoreAvViewStyle = new int[]{
                0x7f040056, 0x7f040058, 0x7f040059
        };

        private styleable() {
        }
    }
}
