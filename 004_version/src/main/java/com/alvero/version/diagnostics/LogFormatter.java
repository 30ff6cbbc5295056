/*
 * Builds log text. It assembles single lines from an optional date, a level prefix, a message and
 * an optional throwable, and it also produces blocks that describe the runtime. Stack traces are
 * rendered by appendThrowable, which prints the top trace and then hands the cause chain to
 * appendCause. appendCause compares each cause's trace with the one printed before it, so that the
 * trailing frames they share collapse into a count. logSystemInfo sends fixed system lines, sorted
 * system properties and, only when the Logger allows it, sorted environment variables to the
 * Logger singleton, with one MESSAGE entry per line.
 */
package com.alvero.version.diagnostics;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.version.Strings;
import com.alvero.version.SystemInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class LogFormatter {

  public static String formatLogLine(@Nullable Date date, @NotNull Level level, @NotNull String msg, @Nullable Throwable thr) {
    if (level == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (msg == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    StringBuilder buf = new StringBuilder();

    // Date, prefix and message are joined with a space. The throwable, when present, is joined
    // with ": " instead, so its multi-line trace follows the message text.
    Strings.appendWithSeparator(buf, formatDate(date), " ");
    Strings.appendWithSeparator(buf, levelPrefix(level), " ");
    Strings.appendWithSeparator(buf, msg, " ");
    if (thr != null) {
      Strings.appendWithSeparator(buf, stackTraceString(thr), ": ");
    }

    return buf.toString();
  }

  public static @NotNull String formatDate(@Nullable Date date) {
    String s;
    if (date == null) {
      s = "";
    } else {
      // The brackets are part of the pattern, so every formatted date comes out wrapped in square
      // brackets. Locale.US keeps the output independent of the default locale.
      String datePattern = "[yyyy-MM-dd HH:mm:ss.SSS]";
      Locale us = Locale.US;

      // A new formatter is built on each call because SimpleDateFormat instances are not
      // thread-safe and so must not be shared across threads.
      s = new SimpleDateFormat(datePattern, us).format(date);
    }
    if (s == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return s;
  }

  public static @NotNull String levelPrefix(@NotNull Level level) {
    if (level == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    String s;
    // MESSAGE maps to an empty prefix, so a plain line carries only the date and the text. Any
    // level other than the three cases throws.
    switch (level) {
      case MESSAGE:
      {
        s = "";
        break;
      }
      case WARNING:
      {
        s = "WARNING:";
        break;
      }
      case ERROR:
      {
        s = "ERROR:";
        break;
      }
      default:
        throw new RuntimeException("Unknown level=" + level);
    }
    return s;
  }

  /**
   * Gives the same message-plus-trace text as formatLogLine, but without the date and level
   * fields.
   */
  public static @NotNull String formatMessage(@NotNull String msg, @Nullable Throwable thr) {
    if (msg == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (thr == null) {
      if (msg != null) {
        return msg;
      }
    } else {
      StringBuilder buf = new StringBuilder(msg);
      Strings.appendWithSeparator(buf, stackTraceString(thr), ": ");
      String s = buf.toString();
      if (s != null) {
        return s;
      }
    }
    throw new IllegalStateException("Method must not return null");
  }

  public static @NotNull List<? extends String> systemInfoLines() {
    // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries. The Date
    // line is stamped with the time of each call.
    List result = Arrays.asList(
        "Product: Examplesoft Java Profiler 2025.3-b144 - built on 202506061428",
        "Date:" + formatDate(new Date()),
        "JDK: " +  SystemInfo.jdk,
        "OS arch: " +  SystemInfo.osArch,
        "OS version: " +  SystemInfo.osVersion,
        "OS: " +  SystemInfo.os,
        "VM version: " +  SystemInfo.vmVersion,
        "VM: " +  SystemInfo.vm,
        "Vendor: " +  SystemInfo.vendor
    );
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }

    return result;
  }

  public static @NotNull String stackTraceString(@NotNull Throwable t) {
    if (t == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    StringBuilder buf = new StringBuilder();

    appendThrowable(buf, t);

    String s = buf.toString();
    if (s == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return s;
  }

  public static void appendStackTrace(@NotNull StringBuilder buf, @NotNull StackTraceElement[] stackTrace, int offset) {
    if (buf == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (stackTrace == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    StackTraceElement[] ste = stackTrace;
    // offset skips leading frames: 0 prints the whole trace, and an offset at or past the length
    // prints nothing.
    for (int i = offset; i < ste.length; i++) {
      StackTraceElement element = ste[i];
      buf.append("\tat ");
      buf.append(element.toString());
      buf.append('\n');
    }
  }

  public static void appendThrowable(@NotNull StringBuilder buf, @NotNull Throwable t) {
    if (buf == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (t == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // Appending the Throwable uses its toString, which is the class name followed by any message.
    buf.append(t);
    buf.append('\n');
    StackTraceElement[] ste = t.getStackTrace();
    appendStackTrace(buf, ste, 0);

    Throwable cause = t.getCause();
    if (cause != null) {
      // The parent's full trace is passed on so that the cause can omit the frames the parent has
      // already printed.
      appendCause(buf, cause, ste);
    }
  }

  private static void appendCause(@NotNull StringBuilder buf, @NotNull Throwable cause, @NotNull StackTraceElement[] lastStackTrace) {
    if (buf == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (cause == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (lastStackTrace == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    StackTraceElement[] ste = cause.getStackTrace();
    int m = ste.length - 1;
    int n = lastStackTrace.length - 1;
    // Both traces are walked from their outermost frame while the frames stay equal. For example,
    // a cause with 5 frames whose last 3 match the parent's ends with m = 1. framesInCommon is
    // then 5 - 1 - 1 = 3, so frames 0 and 1 are printed, followed by "... 3 more".
    while (m >= 0 && n >= 0 && ste[m].equals(lastStackTrace[n])) {
      m--;
      n--;
    }

    int framesInCommon = ste.length - 1 - m;

    buf.append("Caused by: ");
    buf.append(cause);
    buf.append('\n');
    for (int i = 0; i <= m; i++) {
      buf.append("\tat ");
      buf.append(ste[i].toString());
      buf.append('\n');
    }
    if (framesInCommon != 0) {
      buf.append("\t... ");
      buf.append(framesInCommon);
      buf.append(" more");
      buf.append('\n');
    }

    // The next cause is compared against this cause's complete trace, not only the frames printed
    // here.
    Throwable causeOfCause = cause.getCause();
    if (causeOfCause != null) {
      appendCause(buf, causeOfCause, ste);
    }
  }

  public static void logSystemInfo() {
    Logger logger = Logger.getInstance();

    logger.log(Level.MESSAGE, "System info:", null);

    logger.log(Level.MESSAGE, "--------------------------------------------------", null);

    for (String line : systemInfoLines()) {
      logger.log(Level.MESSAGE, line, null);
    }

    logger.log(Level.MESSAGE, "System properties:", null);
    logger.log(Level.MESSAGE, "--------------------------------------------------", null);
    for (String line : systemPropertyLines()) {
      logger.log(Level.MESSAGE, line, null);
    }

    // The environment block is emitted only when the Logger reports that environment logging is
    // enabled.
    if (logger.isEnvironmentLoggingEnabled()) {
      logger.log(Level.MESSAGE, "Environment:", null);
      logger.log(Level.MESSAGE, "--------------------------------------------------", null);
      for (String e : environmentLines()) {
        logger.log(Level.MESSAGE, e, null);
      }
    }
  }

  private static @NotNull List<? extends String> environmentLines() {
    Map<String, String> vars = System.getenv();
    // Keys are copied and sorted, so variables appear in alphabetical order rather than in the
    // map's iteration order.
    ArrayList<String> keys = new ArrayList<String>(vars.keySet());
    Collections.sort(keys);
    ArrayList<String> result = new ArrayList<String>(keys.size());
    for (String key : keys) {
      result.add(key + "=" + vars.get(key));
    }
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  private static @NotNull List<? extends String> systemPropertyLines() {
    ArrayList<String> keys = new ArrayList<String>();
    Properties properties = System.getProperties();
    // Properties can hold non-String keys, and those keys are skipped. Values are fetched as
    // Object and rendered through string concatenation.
    for (Object obj : properties.keySet()) {
      if (obj instanceof String) {
        keys.add((String) obj);
      }
    }
    Collections.sort(keys);

    ArrayList<String> result = new ArrayList<String>(keys.size());
    for (String key : keys) {
      result.add(key + "=" + properties.get(key));
    }
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;

  }

}
