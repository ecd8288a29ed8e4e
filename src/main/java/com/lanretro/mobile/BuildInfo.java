package com.lanretro.mobile;

/**
 * Build information of {@link Detective}
 */
final class BuildInfo {
  /**
   * The version of {@link Detective}
   */
  public static final String VERSION = "5.2.2.18";
}
