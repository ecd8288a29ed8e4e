package com.lanretro.wrap.bridge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the provider of functions for calling app, functions can be invocated.
 */
public abstract class FunctionProvider extends ContentProvider {
  /**
   * Keyed by function name; at most one function per name.
   */
  private final Map<String, Function> _functionMap = new HashMap<String, Function>();
  protected final String log_tag = getClass().getName();
  protected ProviderInfo _info;
  
  /**
   * Register an instance of function.
   *
   * @param function Functor that will be registered.
   * @return true if the given function has been registered.
   */
  protected synchronized boolean register(Function function) {
    boolean result = false;

    if (function == null || function.getName() == null) {
      throw new IllegalArgumentException("Invalid function");
    }

    // A duplicate name is only logged; the first registration stays and false is returned.
    if (_functionMap.containsKey(function.getName())) {
      CCAPI.w(log_tag, String.format("Function [%s]", function.getName()));
    } else {
      // put returns null for a new key, so a fresh registration yields true.
      result = _functionMap.put(function.getName(), function) == null;
    }

    return result;
  }

  /**
   * Unregister an instance of function.
   *
   * @param function Functor that will be unregistered.
   * @return true if the given function has been unregistered.
   */
  protected synchronized boolean unregister(Function function) {
    if (function == null) {
      throw new IllegalArgumentException("Invalid function");
    }

    // Removes whatever is registered under this name, not necessarily this instance.
    return _functionMap.remove(function.getName()) != null;
  }

  /**
   * Initialize the provider. It is called when the provider is attached to its context.
   */
  protected abstract void Initialize();

  @Override
  public final boolean onCreate() {
    // No setup here; registration happens in attachInfo.
    return true;
  }

  @Override
  public final void attachInfo(Context context, ProviderInfo info) {
    // super runs first so getContext() works, and _info is set before Initialize so subclasses can
    // read it.
    super.attachInfo(context, info);
    _info = info;
    Auth.setApplicationContext(context);
    Initialize();
  }

  @Override
  public final Bundle call(String function, String arg, Bundle extras) {
    CCAPI.d(log_tag, String.format("#call func=%s, arg=%s, extras=%s", function, arg, extras));
    Bundle result = null;

    // An unknown name results in a null Bundle for the caller.
    Function invocation = _functionMap.get(function);
    if (invocation == null) {
      CCAPI.e(log_tag, String.format("Invalid function name: %s", function));
    } else {
      try {
        CCAPI.d(log_tag, String.format("Invoking [%s]", invocation.getName()));
        result = invocation.invoke(arg, extras);
      } catch (Exception ex) {
        // Exceptions from the function are logged and the caller receives null.
        CCAPI.e(log_tag, String.format("Failed to invoke function: [%s]", invocation.getName()), ex);
      }
    }

    return result;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // This provider only serves call(); the data operations return empty results.
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
