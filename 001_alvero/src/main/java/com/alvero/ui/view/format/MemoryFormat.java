package com.alvero.ui.view.format;

import com.alvero.annotations.NotNull;
import com.alvero.ui.format.CountFormat;

/**
 * A number of bytes in the largest unit that gives at least 1, e.g. "12.5 MB".
 */
public final class MemoryFormat implements ValueFormat {
  public static final MemoryFormat INSTANCE = new MemoryFormat();

  private MemoryFormat() {
  }

  @NotNull
  @Override
  public String format(double value) {
    return CountFormat.formatSize((long) value);
  }
}
