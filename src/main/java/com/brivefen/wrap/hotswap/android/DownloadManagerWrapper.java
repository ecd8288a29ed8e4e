package com.brivefen.wrap.hotswap.android;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.sandbox.Sandbox;
import com.lanretro.eme.jstylet.annotation.JStyletWrapMethod;
import com.lanretro.eme.jstylet.annotation.JStyletWrapper;

import java.io.File;

/**
 * Gates the app's downloads: none starts before sign-in and check-in are done, or when the policy
 * keeps data off external storage, where the system download manager writes.
 */
@JStyletWrapper(wrappedClass="android.app.DownloadManager")
public class DownloadManagerWrapper
{
    static final String TAG_LOG = "DownloadManagerWrapper";

    /**
     * Called after check-in: prepares the app's download folder, which wipeCommand clears with
     * the rest of the external files.
     */
    public static void initDownloadFile()
    {
        Context ctx = Auth.getApplicationContext();
        File dir = ctx == null ? null : ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            CCAPI.e(TAG_LOG, "initDownloadFile: cannot create " + dir);
        }
    }

    @JStyletWrapMethod(originalMethod="orig_enqueue", wrappedMethod="enqueue")
    public long wrap_enqueue(DownloadManager.Request request)
    {
        CCAPI.i(TAG_LOG, "Hostswap enqueue()");
        if (!Auth.isReadyToGo() || !Policy.AllowSDCardStorage()) {
            CCAPI.i(TAG_LOG, "download blocked by policy");
            return -1;
        }
        return orig_enqueue(request);
    }

    private long orig_enqueue(DownloadManager.Request request)
    {
        return (Long) Sandbox.invokeOriginalMethod(DownloadManager.class, "enqueue",
            new Class<?>[] { DownloadManager.Request.class }, this, new Object[] { request });
    }
}
