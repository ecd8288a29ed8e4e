package com.lanretro.wrap.bridge;

import android.os.Bundle;

/**
 * A named function that a {@link FunctionProvider} registers and runs from its call().
 */
public abstract class Function {
  /**
   * The provider that created the function; subclasses reach its context through it.
   */
  protected final FunctionProvider _provider;

  /**
   * Create a function owned by the given provider.
   *
   * @param provider The provider that created the instance.
   */
  protected Function(FunctionProvider provider) {
    _provider = provider;
  }

  /**
   * @return the name callers pass as the method of call().
   */
  public abstract String getName();

  /**
   * Run the function.
   *
   * @param arg the argument given to call()
   * @param extras the extras given to call()
   * @return the result handed back to the caller
   */
  public abstract Bundle invoke(String arg, Bundle extras) throws Exception;
}
