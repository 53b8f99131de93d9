package com.meicam.effectsdkdemo;

public final class R {

    private R() {}

    public static final class raw {

        private raw() {}

        public static int fragment_sharder = 2131623936;
        public static int vetext_sharder = 2131623937;
    }

    public static final class string {

        private string() {}

        public static int open_flash_after_open_rear_camera = 2131689825;
    }

    public static final class style {

        private style() {}

        public static int VeltatixPickerTheme = 2131755182;
    }
}
