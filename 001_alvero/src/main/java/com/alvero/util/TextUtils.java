package com.alvero.util;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class TextUtils {
  public static final @NotNull Charset UTF_8 = StandardCharsets.UTF_8;
  public static final @NotNull Charset LATIN1 = StandardCharsets.ISO_8859_1;

  private TextUtils() {
  }

  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  public static @NotNull String nullToEmpty(@Nullable String s) {
    return s == null ? "" : s;
  }

  public static @Nullable String emptyToNull(@Nullable String s) {
    return isEmpty(s) ? null : s;
  }

  /** Returns value, or defaultValue when value is null or empty. */
  public static String orDefault(@Nullable String value, String defaultValue) {
    return isEmpty(value) ? defaultValue : value;
  }

  /** The text as one line: null gives "", line breaks and tabs become spaces. */
  public static @NotNull String forDisplay(@Nullable Object value) {
    return value == null ? "" : value.toString().replaceAll("[\\r\\n\\t]", " ");
  }

  public static @NotNull String quote(@Nullable String s) {
    return "\"" + s + "\"";
  }

  /** Doubles the quotes, so the text can stand inside a quoted CSV cell. */
  public static @NotNull String escape(@NotNull String s) {
    return s.replace("\"", "\"\"");
  }

  public static @NotNull String removePrefix(@NotNull String s, @NotNull String prefix) {
    return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
  }

  public static @NotNull String removeSuffix(@NotNull String s, @NotNull String suffix) {
    return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
  }

  /** The part after the last of the separator characters, or the whole text if none occurs. */
  public static @NotNull String lastSegment(@NotNull String s, @NotNull String separators) {
    int i = s.length() - 1;
    while (i >= 0 && separators.indexOf(s.charAt(i)) < 0) i--;
    return s.substring(i + 1);
  }

  public static @NotNull String joinLines(@NotNull String[] lines) {
    return String.join("\n", lines);
  }

  public static void appendRepeated(@NotNull StringBuilder sb, char c, int count) {
    for (int i = 0; i < count; i++) sb.append(c);
  }

  public static void appendSeparated(@NotNull StringBuilder sb, @NotNull String part, char separator) {
    if (sb.length() > 0) sb.append(separator);
    sb.append(part);
  }

  public static @Nullable Integer parseInteger(@Nullable String s) {
    try {
      return s == null ? null : Integer.valueOf(s);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public static int parseInt(@Nullable String s, int defaultValue) {
    Integer value = parseInteger(s);
    return value == null ? defaultValue : value;
  }

  public static @NotNull String toHex(long value) {
    return Long.toHexString(value).toUpperCase();
  }

  /** Always four digits, as in a \\u escape. */
  public static @NotNull String toHex(short value) {
    return String.format("%04X", value & 0xFFFF);
  }

  public static byte @NotNull [] toBytes(@NotNull String s) {
    return s.getBytes(UTF_8);
  }

  public static @NotNull String fromBytes(byte @NotNull [] bytes) {
    return new String(bytes, UTF_8);
  }
}
