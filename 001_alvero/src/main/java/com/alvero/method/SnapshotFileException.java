package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.util.SnapshotException;

import java.io.File;

/**
 * A snapshot file whose content is wrong.
 */
public final class SnapshotFileException extends SnapshotException {
  public SnapshotFileException(@NotNull File file, @NotNull String message) {
    super(file.getPath() + ": " + message);
  }
}
