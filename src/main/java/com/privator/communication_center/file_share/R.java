package com.privator.communication_center.file_share;

public final class R {

    private R() { }

    public static final class xml {
        public static int privator_extension_file_share_provider_paths = 0x7f160000;

        private xml() { }
    }

}
