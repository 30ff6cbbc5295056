package com.alvero.method;

import com.alvero.annotations.NotNull;

/**
 * A column of ids that a view shows by what they stand for: the thread, or the stack trace.
 */
public final class SpecialColumn2 extends Column {
  SpecialColumn2(@NotNull EventTable table, @NotNull String key, int columnId, int kind, int offset) {
    super(table, key, columnId, kind, offset);
  }
}
