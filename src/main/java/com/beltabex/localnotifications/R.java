package com.beltabex.localnotifications;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_banner=0x7f020000;
        public static final int app_icon=0x7f020001;
        public static final int ic_android=0x7f020002;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
    }
}
