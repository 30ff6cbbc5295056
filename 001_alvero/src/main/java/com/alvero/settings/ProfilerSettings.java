package com.alvero.settings;

import com.alvero.annotations.NotNull;

/**
 * The profiler's options that the settings file keeps.
 */
public final class ProfilerSettings {
  /**
   * Whether the deobfuscator settings are asked for before a snapshot opens.
   */
  @NotNull public final BooleanSetting deobfuscatorEnabled;

  public ProfilerSettings(@NotNull Settings settings) {
    deobfuscatorEnabled = new BooleanSetting(settings, "snapshots.configure-deobfuscator-before-opening", false);
  }
}
