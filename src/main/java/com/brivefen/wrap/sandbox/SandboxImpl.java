/*
 * Provides the only Sandbox subclass shown, which Sandbox.injection creates and registers as the
 * default. It lazily holds the JStylet injector and stores the current Activity and the one
 * registered Application.
 */
package com.brivefen.wrap.sandbox;

import android.app.Activity;
import android.app.Application;

import com.lanretro.eme.jstylet.JStylet;

final class SandboxImpl extends Sandbox
{
    /**
     * Double-checked locking on a volatile field: once JStylet.getDefault returns non-null, later
     * calls return the cached injector without taking the lock.
     */
    private volatile JStylet _injector = null;

    @Override
    public JStylet getInjector()
    {
        if (_injector == null)
        {
            synchronized (this)
            {
                if (_injector == null)
                {
                    _injector = JStylet.getDefault();
                }
            }
        }
 
        return _injector;
    }

    /**
     * Volatile so a value set from one thread is read by getCurrentActivity on another; it is null
     * until the first set.
     */
    private volatile Activity _curActivity;
    
    @Override
    public void setCurrentActivity(Activity act)
    {
        _curActivity = act;
    }
    
    @Override
    public Activity getCurrentActivity()
    {
        return _curActivity;
    }
    
    private Application _application;
    
    @Override
    public void registerApplication(Application app)
    {
        // Registration is one-shot: a second call throws even when it passes the same Application.
        if (_application != null)
        {
            throw new IllegalStateException("Appliaction is already set");
        }
        
        _application = app;
    }
}
