package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.deobfuscation.Deobfuscation;
import com.alvero.util.SnapshotException;

import java.util.Arrays;
import java.util.HashSet;

public final class SnapshotLoadOptions {
  public final @NotNull Deobfuscation settings;
  private final HashSet<LoadOption> enabledOptions = new HashSet<>();

  public SnapshotLoadOptions(@NotNull Deobfuscation settings, @NotNull LoadOption... enabledOptions) {
    this.settings = settings;
    this.enabledOptions.addAll(Arrays.asList(enabledOptions));
  }

  public static @NotNull SnapshotLoadOptions defaults() {
    return new SnapshotLoadOptions(Deobfuscation.NONE);
  }

  /**
   * A copy with the deobfuscator's mapping log read. A log that cannot be read is a warning, and
   * the names stay as the snapshot has them.
   */
  public @NotNull SnapshotLoadOptions withMappingLogRead(@NotNull LoadWarnings warnings) {
    try {
      return new SnapshotLoadOptions(settings.read(), enabledOptions.toArray(new LoadOption[0]));
    } catch (SnapshotException e) {
      warnings.addWarning(e.getMessage() + ". The names are shown as the snapshot has them.");
      return this;
    }
  }

  /**
   * Mutates and returns this same instance rather than a copy, so every holder sees the added
   * option. Adding an option twice has no effect.
   */
  public @NotNull SnapshotLoadOptions withOption(@NotNull LoadOption option) {
    enabledOptions.add(option);
    return this;
  }

  public boolean hasOption(@NotNull LoadOption option) {
    return enabledOptions.contains(option);
  }

  // === INNER CLASSES ===
  public enum LoadOption {
    IGNORE_MEM_PART,
    KEEP_PER_THREAD_ROOTS
  }
}
