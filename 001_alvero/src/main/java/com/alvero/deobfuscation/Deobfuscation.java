package com.alvero.deobfuscation;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.io.File;

/**
 * The deobfuscator chosen for one snapshot: its type and the mapping log it reads.
 */
public final class Deobfuscation {
  public static final Deobfuscation NONE = new Deobfuscation(DeobfuscatorType.NONE, null);

  @NotNull private final DeobfuscatorType type;
  @Nullable private final File logFile;

  public Deobfuscation(@NotNull DeobfuscatorType type, @Nullable File logFile) {
    this.type = type;
    this.logFile = logFile;
  }

  @NotNull
  public DeobfuscatorType getType() {
    return type;
  }

  @Nullable
  public File getLogFile() {
    return logFile;
  }

  /**
   * The original name of a name from the snapshot; with no deobfuscator, the name itself.
   */
  @NotNull
  public String resolve(@NotNull String name) {
    return name;
  }
}
