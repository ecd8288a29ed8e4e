package com.brivefen.wrap;

import java.util.Arrays;

/**
 * Holds key material from the server only while it is handed on to the native layer; clear()
 * overwrites and drops it.
 */
public class TransientKeys {
    public byte[] kek_online;
    public byte[] kek_offline;
    public byte[] ek_bundle;
    public byte[] ek_group;

    public void clear() {
        kek_online = wipe(kek_online);
        kek_offline = wipe(kek_offline);
        ek_bundle = wipe(ek_bundle);
        ek_group = wipe(ek_group);
    }

    private static byte[] wipe(byte[] key) {
        if (key != null) {
            Arrays.fill(key, (byte) 0);
        }
        return null;
    }
}
