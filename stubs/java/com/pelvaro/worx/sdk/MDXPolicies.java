// Stand-in for the host management SDK's MDXPolicies: a policy value comes from the setting
// (system property) "mdx.<name>", null where it is not set.
package com.pelvaro.worx.sdk;

import android.content.Context;

public class MDXPolicies {

    public static String getPolicyValue(Context context, String name) {
        return System.getProperty("mdx." + name);
    }
}
