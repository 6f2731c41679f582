package ru.ralbenix.GreenBank;

public final class R {
    public static final class array {
        public static final int bundled_in_assets = 2130771968;
        public static final int bundled_in_lib = 2130771969;
        public static final int bundled_libs = 2130771970;
        public static final int qt_libs = 2130771971;
        public static final int qt_sources = 2130771972;
    }

    public static final class drawable {
        public static final int icon = 2130837504;
        public static final int splash = 2130837505;
        public static final int splash_screen = 2130837506;
    }

    public static final class layout {
        public static final int splash = 2130903040;
    }

    public static final class string {
        public static final int fatal_error_msg = 2130968576;
        public static final int ministro_needed_msg = 2130968577;
        public static final int ministro_not_found_msg = 2130968578;
    }

    public static final class style {
        public static final int AppThemeWithSplashScreen = 2131034112;
    }

    public static final class xml {
        public static final int provider_paths = 2131099648;
    }
}
