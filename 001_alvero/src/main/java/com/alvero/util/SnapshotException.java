package com.alvero.util;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

/**
 * A failure whose message is shown to the user as it is. afterShown, when given, runs once the
 * message has been shown (for example, to select the input that is wrong).
 */
public class SnapshotException extends RuntimeException {
  private final @Nullable Runnable afterShown;

  public SnapshotException(@NotNull String message) {
    this(message, null, null);
  }

  public SnapshotException(@NotNull String message, @Nullable Throwable cause) {
    this(message, cause, null);
  }

  public SnapshotException(@NotNull String message, @Nullable Throwable cause, @Nullable Runnable afterShown) {
    super(message, cause);
    this.afterShown = afterShown;
  }

  public @Nullable Runnable getAfterShown() {
    return afterShown;
  }
}
