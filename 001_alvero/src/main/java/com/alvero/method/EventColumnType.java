package com.alvero.method;

import com.alvero.annotations.NotNull;

/**
 * A column of object ids that a memory snapshot can resolve.
 */
public class EventColumnType extends Column {
  EventColumnType(@NotNull EventTable table, @NotNull String key, int columnId, int kind, int offset) {
    super(table, key, columnId, kind, offset);
  }
}
