/*
 * Sets up one process-wide Sandbox, installs method hotswaps through its JStylet injector, and
 * gives helpers that call a method by reflection after marking it for original execution.
 * injection() creates a SandboxImpl and registers it as the default. It then registers the wrapper
 * classes with the injector, picking the clipboard, context and activity variants by API level,
 * and calls putSwapsIntoEffect last. invokeOriginalMethodWithException and invokeOriginalMethod
 * work only on ART. They pass the looked-up Method to the native markMethodForOriginalExecution
 * just before invoking it. Lookup and access failures are turned into Error.
 */
package com.brivefen.wrap.sandbox;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.BrivefenClipboardExManager;
import com.brivefen.wrap.BrivefenClipboardManagerv1;
import com.brivefen.wrap.BrivefenClipboardManagerv11;
import com.brivefen.wrap.hotswap.android.ActivityGroupWrapper;
import com.brivefen.wrap.hotswap.android.DefaultHttpClientWrapper;
import com.brivefen.wrap.hotswap.android.DownloadManagerWrapper;
import com.brivefen.wrap.hotswap.android.BrivefenActivityv1;
import com.brivefen.wrap.hotswap.android.BrivefenActivityv11;
import com.brivefen.wrap.hotswap.android.BrivefenActivityv16;
import com.brivefen.wrap.hotswap.android.BrivefenContextWrapperv1;
import com.brivefen.wrap.hotswap.android.BrivefenContextWrapperv11;
import com.brivefen.wrap.hotswap.android.BrivefenContextWrapperv16;
import com.brivefen.wrap.hotswap.android.BrivefenEnvironment;
import com.brivefen.wrap.hotswap.android.BrivefenPendingIntent;
import com.brivefen.wrap.hotswap.android.URLWrapper;
import com.brivefen.wrap.hotswap.android.WebViewWrapper;
import com.lanretro.eme.jstylet.JStylet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class Sandbox
{
    /**
     * Package-private tag shared by every CCAPI log call in this package.
     */
    static final String LOG_TAG = "sandbox";
    
    public abstract JStylet getInjector();
    
    /**
     * Volatile so a Sandbox published by setDefault is visible to threads that later call
     * getDefault.
     */
    private static volatile Sandbox DEFAULT = null;
    
    /**
     * Throws until setDefault has run, which in this class happens inside injection().
     */
    public static Sandbox getDefault()
    {
        if (DEFAULT == null)
        {
            throw new IllegalStateException("Sandbox is not initialized");
        }

        return DEFAULT;
    }
    
    /**
     * Package-private and one-shot: a second call throws, so the default can be set only once per
     * process.
     */
    static void setDefault(Sandbox sb)
    {
        if (DEFAULT != null)
        {
            throw new IllegalStateException("Sandbox is already initialized");
        }

        DEFAULT = sb;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //// Sandbox Implementation
    
    private static boolean _isInjection = false;
    
    /**
     * Runs only while _isInjection is false. Swaps registered below take effect only at
     * putSwapsIntoEffect, so that call must stay after every hotswap registration.
     */
    public static void injection()
    {
        if(! _isInjection)
        {
            setDefault(new SandboxImpl());

            try
            {
                // On the fresh SandboxImpl this lazily fetches JStylet.getDefault().
                JStylet injector = getDefault().getInjector();
                injector.hotswap(DefaultHttpClientWrapper.class);
                injector.hotswap(URLWrapper.class);
                injector.hotswap(WebViewWrapper.class);
                injector.hotswap(BrivefenPendingIntent.class);
                injector.hotswap(DownloadManagerWrapper.class);
                injector.hotswap(BrivefenEnvironment.class);
                injector.hotswap(ActivityGroupWrapper.class);
                
                // SDK_INT above 15 (API 16 and up) uses the v16 context and activity, 11 to 15
                // uses v11, and 10 or lower uses v1. For example, API 14 gets the v11 clipboard,
                // context and activity wrappers.
                if (Build.VERSION.SDK_INT > 15) {
                    injector.hotswap(BrivefenClipboardManagerv11.class, BrivefenContextWrapperv16.class, BrivefenActivityv16.class);
                } else if (Build.VERSION.SDK_INT > 10) {
                    injector.hotswap(BrivefenClipboardManagerv11.class, BrivefenContextWrapperv11.class, BrivefenActivityv11.class);
                } else {
                    injector.hotswap(BrivefenClipboardManagerv1.class, BrivefenContextWrapperv1.class, BrivefenActivityv1.class);
                }
                // The extended clipboard wrapping is registered only when isWrapAvailable reports
                // true.
                if (BrivefenClipboardExManager.isWrapAvailable()) {
                    BrivefenClipboardExManager.injection(injector);
                }
                injector.putSwapsIntoEffect();
            }
            catch(Exception ex)
            {
                // Any exception during registration is logged and rethrown as Error, so startup
                // stops instead of running with a partial set of swaps.
                CCAPI.e(LOG_TAG, String.format("Fatal error while wrapping Java methods. Shutting down. %s", ex.toString()));
                throw new Error("Fatal error while wrapping Java methods.", ex);
            }
            finally
            {
                // Set in finally, so a later call never retries even after the Error. DEFAULT is
                // already set by then, so setDefault would throw anyway.
                _isInjection = true;
            }
        }
    }
    
    /**
     * Builds the Error but does not throw it; callers throw. For an InvocationTargetException the
     * cause is the exception raised by the invoked method, so that exception's message and stack
     * become the Error's.
     */
    private static Error getErrorForInvokeMethod(String methodName, Exception ex)
    {
        Error err = null;
        
        Throwable cause = ex.getCause();
        if (cause != null)
        {
            CCAPI.e(LOG_TAG, "Fatal Error while invoking original method " + methodName, cause); 
            err =  new Error(cause.getLocalizedMessage(), cause);
        }
        else
        {
            CCAPI.e(LOG_TAG, "Fatal Error while invoking original method " + methodName, ex); 
            err = new Error(ex.getLocalizedMessage(), ex);
        }
        
        return err;
    }
    
    /**
     * Null parameter types or args are treated as empty arrays. getDeclaredMethod finds only
     * methods declared on cls itself, not inherited ones. An InvocationTargetException is passed
     * to the caller unchanged.
     */
    public static Object invokeOriginalMethodWithException(Class<?> cls, String methodName, Class<?>[] methodParameterTypes, Object instance, Object[] args) 
                                                            throws InvocationTargetException
    {
        if (!NativeUtility.IS_ART_RUNTIME)
        {
            // Any runtime other than ART is rejected before any lookup or logging.
            throw new UnsupportedOperationException();
        }
        
        try
        {
            if (null == methodParameterTypes)
            {
                methodParameterTypes = new Class[0];
            }

            CCAPI.i(LOG_TAG, "==> BEFORE original method="+methodName+" invoked from class="+cls.getCanonicalName());
            
            Method meth = cls.getDeclaredMethod(methodName, methodParameterTypes);
            
            if (null == args)
            {
                args = new Object[0];
            }

            // Each parameter type must pair with one argument; a method with no parameters may
            // pass null for both.
            CCAPI.assert_(methodParameterTypes.length == args.length, "Inputs parameterTypes and args should be of identical length");
            
            // The mark is applied on every call, right before invoke, so each call goes through
            // the native marking.
            markMethodForOriginalExecution(meth);
            
            // For a static method, instance may be null because Method.invoke ignores it.
            Object result = meth.invoke(instance, args);

            CCAPI.i(LOG_TAG, "==> AFTER original method="+methodName+" invoked from class="+cls.getCanonicalName());
            
            return result;
            
        } catch (NoSuchMethodException e)
        {
            // The three reflective failures (no such method, bad arguments, no access) are all
            // reported as Error with the same logging.
            throw getErrorForInvokeMethod(methodName, e);
        } catch (IllegalArgumentException e)
        {
            throw getErrorForInvokeMethod(methodName, e);
        } catch (IllegalAccessException e)
        {
            throw getErrorForInvokeMethod(methodName, e);
        }
    }

    /**
     * Same as invokeOriginalMethodWithException, but a checked exception thrown by the target
     * method also comes back as an Error wrapping it, so callers need no throws clause.
     */
    public static Object invokeOriginalMethod(Class<?> cls, String methodName, Class<?>[] methodParameterTypes, Object instance, Object[] args) 
    {
        try
        {
            return invokeOriginalMethodWithException(cls, methodName, methodParameterTypes, instance, args);
        } catch (InvocationTargetException e)
        {
            throw getErrorForInvokeMethod(methodName, e);
        }
    }
    
    public abstract void setCurrentActivity(Activity act);
    public abstract Activity getCurrentActivity();
    
    public abstract void registerApplication(Application app);
    
    /**
     * Implemented in native code; it receives the exact Method object that is invoked next.
     */
    public native static void markMethodForOriginalExecution(Method m);
}
