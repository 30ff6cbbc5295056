package com.alvero.licensing;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.license.LicenseState;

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

  @NotNull
  public LicenseState getLicenseState() {
    return new LicenseState();
  }
}
