package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

/**
 * A column of an event table. Its kind tells how a row stores the value: {@link #KIND_INT} and
 * {@link #KIND_THREAD} as one int (a thread or frame id), {@link #KIND_TIME} as two ints (the low and
 * high halves of a nanosecond uptime), {@link #KIND_STRING} and {@link #KIND_CLASS} as one string id.
 */
public class Column {
  public static final int KIND_INT = 0;
  public static final int KIND_TIME = 1;
  public static final int KIND_STRING = 2;
  public static final int KIND_CLASS = 4;

  @NotNull public final EventTable table;
  @NotNull public final String key;
  public final int columnId;
  public final int kind;
  /**
   * Where the column's first int sits in a row's values.
   */
  final int offset;
  @NotNull String header;

  Column(@NotNull EventTable table, @NotNull String key, int columnId, int kind, int offset) {
    this.table = table;
    this.key = key;
    this.columnId = columnId;
    this.kind = kind;
    this.offset = offset;
    this.header = key;
  }

  public int getValueCount() {
    return kind == KIND_TIME ? 2 : 1;
  }

  @NotNull
  public String getHeader() {
    return header;
  }

  @Nullable
  public String getDescription() {
    return null;
  }

  /**
   * A time as nanoseconds, an id as itself.
   */
  public long getLong(int row) {
    int[] values = table.getRow(row);
    return kind == KIND_TIME
        ? (values[offset] & 0xFFFFFFFFL) | ((long) values[offset + 1] << 32)
        : values[offset];
  }

  /**
   * The value's text: the string of a string or class column, the number otherwise.
   */
  @NotNull
  public String getText(int row) {
    return isText() ? table.getStrings().getString((int) getLong(row)) : Long.toString(getLong(row));
  }

  public boolean isTimestamp() {
    return kind == KIND_TIME;
  }

  public boolean isText() {
    return kind == KIND_STRING || kind == KIND_CLASS;
  }

  /**
   * True for a number: a time or an id.
   */
  public boolean isLong() {
    return kind == KIND_INT || kind == KIND_TIME;
  }

  public boolean isCounter() {
    return false;
  }

  /**
   * True when a group of rows shows the sum of the rows' values.
   */
  public boolean isAggregated() {
    return false;
  }

  public boolean isSumColumn() {
    return false;
  }

  /**
   * True for a source file that opens in the IDE.
   */
  public boolean isSourceLink() {
    return false;
  }

  public boolean isThreadColumn() {
    return kind == KIND_INT && "thread".equals(key);
  }
}
