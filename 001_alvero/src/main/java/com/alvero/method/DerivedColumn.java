package com.alvero.method;

import com.alvero.annotations.NotNull;

/**
 * A column computed from another column of the same table.
 */
public class DerivedColumn extends Column {
  DerivedColumn(@NotNull EventTable table, @NotNull String key, int columnId, int kind, int offset) {
    super(table, key, columnId, kind, offset);
  }
}
