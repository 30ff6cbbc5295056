package com.alvero.ui.format;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Text of counts, sizes and times as the tables and labels show them.
 */
public final class CountFormat {
  @NotNull private static final String NOT_AVAILABLE = "N/A";
  @NotNull private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  private static final long KB = 1024;
  private static final long MB = KB * 1024;
  private static final long GB = MB * 1024;

  private CountFormat() {
  }

  /**
   * Digits grouped by commas, e.g. 1234567 gives "1,234,567".
   */
  @NotNull
  public static String format(long value) {
    return String.format(Locale.US, "%,d", value);
  }

  /**
   * A negative value means that there is no value.
   */
  @NotNull
  public static String formatLong(long value) {
    return value < 0 ? NOT_AVAILABLE : format(value);
  }

  /**
   * Bytes, KB, MB or GB, the largest unit that gives at least 1, with one decimal above bytes.
   */
  @NotNull
  public static String formatSize(long bytes) {
    if (bytes < KB) {
      return format(bytes) + " bytes";
    }
    if (bytes < MB) {
      return scaled(bytes, KB) + " KB";
    }
    if (bytes < GB) {
      return scaled(bytes, MB) + " MB";
    }
    return scaled(bytes, GB) + " GB";
  }

  /**
   * Whole megabytes, the remainder dropped.
   */
  @NotNull
  public static String formatLargeSize(long bytes) {
    return format(bytes / MB) + " MB";
  }

  /**
   * Date and time of a moment given in milliseconds since the epoch, in the local time zone.
   */
  @NotNull
  public static String formatTime(long ms) {
    return TIME_FORMAT.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
  }

  /**
   * A duration already converted to the unit, e.g. 2 and MILLIS give "2 ms".
   */
  @NotNull
  public static String formatTime(long value, @NotNull TimeUnits unit) {
    return format(value) + " " + unit.suffix;
  }

  @NotNull
  public static String orNotAvailable(@Nullable String text) {
    return text != null ? text : NOT_AVAILABLE;
  }

  @NotNull
  private static String scaled(long value, long unit) {
    return String.format(Locale.US, "%,.1f", (double) value / unit);
  }
}
