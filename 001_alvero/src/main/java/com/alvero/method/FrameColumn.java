package com.alvero.method;

import com.alvero.annotations.NotNull;

/**
 * A column of method names, shown as deobfuscated.
 */
public class FrameColumn extends Column {
  FrameColumn(@NotNull EventTable table, @NotNull String key, int columnId, int kind, int offset) {
    super(table, key, columnId, kind, offset);
  }
}
