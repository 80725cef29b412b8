package com.google.android.exoplayer2.core;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int app_icon = 2130837504;
        public static final int ic_stat_cancel = 2130837505;
        public static final int ic_stat_dl_icon = 2130837506;
        public static final int unity_static_splash = 2130837507;
    }

    public static final class string {
        public static final int app_name = 2130903041;
        public static final int lib_name = 2130903040;
    }

    public static final class style {
        public static final int UnityThemeSelector = 2130968576;
    }
}
