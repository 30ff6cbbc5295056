package com.alvero.license;

import com.alvero.annotations.Nullable;
import com.alvero.licensing.License;

/**
 * The licence installed when a snapshot is opened, or none.
 */
public final class LicenseState {
  @Nullable private final License license;

  public LicenseState(@Nullable License license) {
    this.license = license;
  }
}
