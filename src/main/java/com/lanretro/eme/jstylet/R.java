package com.lanretro.eme.jstylet;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int failure_text=0x7f050002;
        public static final int linearLayout1=0x7f050000;
        public static final int webview1=0x7f050001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int webview=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
        public static final int brivefen_authenticating_user=0x7f040007;
        public static final int brivefen_authentication_failed=0x7f040008;
        public static final int brivefen_offline_authentication=0x7f040004;
        public static final int brivefen_password=0x7f040003;
        public static final int brivefen_pin=0x7f040005;
        public static final int brivefen_submit=0x7f040006;
        public static final int brivefen_username=0x7f040002;
    }
}
