// Stand-in for the host management SDK's MDXApplication: this app is not wrapped by a host here.
package com.pelvaro.worx.sdk;

import android.content.Context;

public class MDXApplication {

    public static boolean isWrapped(Context context) {
        return false;
    }
}
