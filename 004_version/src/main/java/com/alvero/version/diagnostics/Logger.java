package com.alvero.version.diagnostics;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.io.PrintStream;
import java.util.Date;

/** Writes log lines, formatted by LogFormatter, to the standard error stream. */
public final class Logger {
  private static final Logger INSTANCE = new Logger(System.err);

  private final PrintStream out;

  private Logger(@NotNull PrintStream out) {
    this.out = out;
  }

  public static @NotNull Logger getInstance() {
    return INSTANCE;
  }

  public synchronized void log(@NotNull Level level, @NotNull String message, @Nullable Throwable thr) {
    out.println(LogFormatter.formatLogLine(new Date(), level, message, thr));
  }

  /** Environment variables go to the log only with -Dyk.verbose=true. */
  public boolean isEnvironmentLoggingEnabled() {
    return Boolean.getBoolean("yk.verbose");
  }
}
