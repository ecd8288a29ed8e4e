/*
 * Collects service-start intents in a FIFO queue and starts all of them from the application
 * context when release is called. Both methods lock on the class, so intents can be deferred and
 * released from different threads.
 */
package com.brivefen.wrap;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Holds service start intents until they are released
 */
public final class ServiceHelper {
    private static final String TAG_LOG = "ServiceHelper";
    private static final Queue<Intent> DEFERRED_SVC = new ArrayDeque<Intent>();
    
    public static synchronized ComponentName defer(final Intent service) {
        DEFERRED_SVC.add(service);
        CCAPI.i(TAG_LOG, String.format("deferred service: %s", service.getComponent()));
        
        return service.getComponent();
    }
    
    public static synchronized void release() {
        if (!DEFERRED_SVC.isEmpty()) {
            CCAPI.i(TAG_LOG, "starting deferred services...");
            
            Intent i;
            // poll both returns and removes the head, so each intent is started once, in the order
            // it was deferred.
            while ((i = DEFERRED_SVC.poll()) != null)
                Auth.getApplicationContext().startService(i);
        }
    }
}
