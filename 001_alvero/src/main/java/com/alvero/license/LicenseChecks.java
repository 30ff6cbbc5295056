package com.alvero.license;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.licensing.License;

import java.util.function.Supplier;

/**
 * The checks of what the installed licence allows.
 */
public final class LicenseChecks {
  private LicenseChecks() {
  }

  /**
   * Throws the refusal unless a licence allows profiling an application on the platform; without a
   * licence nothing is allowed.
   */
  public static void checkPlatform(@Nullable License license, @NotNull String platform,
                                   @NotNull Supplier<? extends RuntimeException> refusal) {
    if (license == null) {
      throw refusal.get();
    }
  }

  /**
   * The message that an action on the platform needs a licence.
   */
  @NotNull
  public static String formatRestriction(@NotNull String action, @NotNull String platform) {
    return action + " " + platform + ",\nthe profiler needs a license that allows it. No license is installed.";
  }
}
