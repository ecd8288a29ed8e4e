package com.brivefen.wrap.hotswap.android;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;

import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.sandbox.Sandbox;
import com.lanretro.eme.jstylet.annotation.JStyletWrapMethod;
import com.lanretro.eme.jstylet.annotation.JStyletWrapper;

/**
 * Hands out a LocalActivityManagerWrapper around the group's own manager, so child activities
 * start only after authentication.
 */
@JStyletWrapper(wrappedClass="android.app.ActivityGroup")
public class ActivityGroupWrapper
{
    static final String TAG_LOG = "ActivityGroupWrapper";

    @JStyletWrapMethod(originalMethod="orig_getLocalActivityManager", wrappedMethod="getLocalActivityManager")
    public LocalActivityManager wrap_getLocalActivityManager()
    {
        CCAPI.d(TAG_LOG, "Hostswap getLocalActivityManager()");
        // The receiver is the ActivityGroup once the swap is in effect.
        return new LocalActivityManagerWrapper(this, orig_getLocalActivityManager());
    }

    private LocalActivityManager orig_getLocalActivityManager()
    {
        return (LocalActivityManager) Sandbox.invokeOriginalMethod(
            ActivityGroup.class, "getLocalActivityManager", null, this, null);
    }
}
