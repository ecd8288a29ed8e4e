package com.lanretro.eme.jstylet;

public final class Manifest {
    public static final class permission {
        /**
         * Permission checks compare the complete name string exactly.
         */
        public static final java.lang.String CUSTOM_PERMISSION="com.brivefen.installer.permission.CUSTOM_PERMISSION";
        public static final java.lang.String SecureSignOn = "com.brivefen.wrap.SecureSignOn";
    }
}
