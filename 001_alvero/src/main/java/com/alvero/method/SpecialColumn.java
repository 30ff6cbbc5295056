package com.alvero.method;

import com.alvero.annotations.NotNull;

/**
 * A column that a table's kind adds to its own columns.
 */
public class SpecialColumn extends Column {
  SpecialColumn(@NotNull EventTable table, @NotNull String key, int columnId, int kind, int offset) {
    super(table, key, columnId, kind, offset);
  }
}
