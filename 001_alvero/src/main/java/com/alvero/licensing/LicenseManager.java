package com.alvero.licensing;

import com.alvero.annotations.Nullable;

/**
 * The licence the program runs under.
 */
public final class LicenseManager {
  /**
   * Null: no licence is installed.
   */
  @Nullable
  public License getLicense() {
    return null;
  }
}
