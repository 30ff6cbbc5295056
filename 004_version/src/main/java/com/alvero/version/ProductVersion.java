/*
 * Holds one VersionInfo, parsed once when the class loads. The main string is tried first; if
 * tryParse yields null, a second string is parsed instead and fallback is set to true, which
 * isFallback reports.
 */
package com.alvero.version;

import com.alvero.annotations.NotNull;

public class ProductVersion {

  @NotNull private static VersionInfo version;
  private static boolean fallback;

  @NotNull
  public static VersionInfo getVersion() {
    if (version == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return version;
  }

  public static boolean isFallback() {
    return fallback;
  }

  static {
    VersionInfo tmpVersion = VersionInfo.tryParse("2025.3.144");
    if (tmpVersion != null) {
      ProductVersion.version = tmpVersion;
      fallback = false;
    } else {
      ProductVersion.version =  VersionInfo.parse("2025.3.1");
      fallback = true;
    }
  }
}
