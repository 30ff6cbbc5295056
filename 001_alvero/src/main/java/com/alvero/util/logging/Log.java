package com.alvero.util.logging;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

/**
 * The program's log, written to the standard error stream. trace lines appear only with
 * -Dyk.verbose=true.
 */
public final class Log {
  private Log() {
  }

  public static void trace(@NotNull String message) {
    if (Boolean.getBoolean("yk.verbose")) write("TRACE", message, null);
  }

  public static void info(@NotNull String message) {
    write("INFO", message, null);
  }

  public static void warn(@NotNull String message) {
    write("WARN", message, null);
  }

  public static void warn(@NotNull String message, @Nullable Throwable e) {
    write("WARN", message, e);
  }

  public static void error(@NotNull String message) {
    write("ERROR", message, null);
  }

  public static void error(@NotNull Throwable e) {
    write("ERROR", String.valueOf(e.getMessage()), e);
  }

  public static void error(@NotNull String message, @Nullable Throwable e) {
    write("ERROR", message, e);
  }

  private static synchronized void write(@NotNull String level, @NotNull String message, @Nullable Throwable e) {
    System.err.println("[" + level + "] " + message);
    if (e != null) e.printStackTrace();
  }
}
