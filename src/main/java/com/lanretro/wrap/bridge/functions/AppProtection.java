/*
 * Exposes the device risk checks as the provider function named "app-protection". invoke ignores
 * its arguments and returns a Bundle holding the root check result under "isRooted" and the
 * developer-option state (0, 1 or 2) under "developerOptionState".
 */
package com.lanretro.wrap.bridge.functions;

import android.os.Bundle;

import com.lanretro.mobile.Detective;
import com.lanretro.wrap.bridge.Function;
import com.lanretro.wrap.bridge.FunctionProvider;

public final class AppProtection extends Function {
  private static final String NAME = "app-protection";
  private static final String KEY_ROOT = "isRooted";
  private static final String KEY_DEV_OPT = "developerOptionState";

  /**
   * Create an instance of AppProtection.
   * 
   * @param provider The provider that created the instance.
   */
  public AppProtection(FunctionProvider provider) {
    super(provider);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Bundle invoke(String arg, Bundle extras) throws Exception {
    Bundle result = new Bundle();
    result.putBoolean(KEY_ROOT, Detective.isRooted());
    // checkDeveloperOption throws if getContext() returns null, and FunctionProvider.call then
    // returns null instead of a Bundle.
    result.putInt(KEY_DEV_OPT, Detective.checkDeveloperOption(_provider.getContext()));
    return result;
  }
}
