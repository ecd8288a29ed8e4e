// Stand-in for the host management SDK's SettingPreferences: the broadcast action that carries log
// settings to CtxPolicyChangeReceiver (the manifest declares the same action).
package com.pelvaro.worx.sdk;

public class SettingPreferences {

    public static String GetReciverFilterTag() {
        return "com.pelvaro.worx.sdk.POLICY_CHANGED";
    }
}
