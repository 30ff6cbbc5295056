package com.alvero.method;

import com.alvero.annotations.NotNull;

/**
 * A column that marks the rows a view picked out.
 */
public class MarkerColumn extends Column {
  MarkerColumn(@NotNull EventTable table, @NotNull String key, int columnId, int kind, int offset) {
    super(table, key, columnId, kind, offset);
  }
}
