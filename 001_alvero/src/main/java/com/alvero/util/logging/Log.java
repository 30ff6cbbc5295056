/*
 * Static facade that forwards every call to the shared Logger with a level: trace and info as
 * MESSAGE, warn as WARNING, error as ERROR.
 */
package com.alvero.util.logging;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.version.diagnostics.Level;
import com.alvero.version.diagnostics.Logger;

/** The program's log. trace lines are written only with -Dyk.verbose=true. */
public final class Log {
  private Log() {
  }

  public static void trace(@NotNull String message) {
    // Boolean.getBoolean reads the property on each call, so verbosity can change while running;
    // only "true", ignoring case, turns it on.
    if (Boolean.getBoolean("yk.verbose")) Logger.getInstance().log(Level.MESSAGE, message, null);
  }

  public static void info(@NotNull String message) {
    Logger.getInstance().log(Level.MESSAGE, message, null);
  }

  public static void warn(@NotNull String message) {
    Logger.getInstance().log(Level.WARNING, message, null);
  }

  public static void warn(@NotNull String message, @Nullable Throwable e) {
    Logger.getInstance().log(Level.WARNING, message, e);
  }

  public static void error(@NotNull String message) {
    Logger.getInstance().log(Level.ERROR, message, null);
  }

  public static void error(@NotNull Throwable e) {
    // getMessage may be null; String.valueOf turns it into the text "null" so a message is always
    // passed.
    Logger.getInstance().log(Level.ERROR, String.valueOf(e.getMessage()), e);
  }

  public static void error(@NotNull String message, @Nullable Throwable e) {
    Logger.getInstance().log(Level.ERROR, message, e);
  }
}
