package com.lanretro.wrap.bridge.providers;

import com.lanretro.wrap.bridge.FunctionProvider;
import com.lanretro.wrap.bridge.functions.AppProtection;

/**
 * Defines the {@link SealedFunctionProvider} class. Register all of the sealed
 * functions in this class.
 */
public final class SealedFunctionProvider extends FunctionProvider {
  /**
   * Register the sealed functions.
   */
  @Override
  protected void Initialize() {
    // Called from attachInfo, so the function is registered once per provider instance.
    register(new AppProtection(this));
  }
}
