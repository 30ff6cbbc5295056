package com.alvero.ui.view.format;

import com.alvero.annotations.NotNull;
import com.alvero.ui.format.CountFormat;

/**
 * A whole number with grouped digits, e.g. "1,234"; a negative one is not known and shows as N/A.
 */
public final class IntegerFormat implements ValueFormat {
  public static final IntegerFormat INSTANCE = new IntegerFormat();

  private IntegerFormat() {
  }

  @NotNull
  @Override
  public String format(double value) {
    return CountFormat.formatLong(Math.round(value));
  }
}
