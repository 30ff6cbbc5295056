/*
 * Renders a count difference with its sign, adding "+" only for positive values.
 */
package com.alvero.ui.table.renderers;

import com.alvero.annotations.Nullable;
import com.alvero.ui.format.CountFormat;

/**
 * Paints a difference of counts with its sign, "+4" or "-5".
 */
public final class DiffRenderer extends CountRenderer {
  @Override
  protected void setValue(@Nullable Object value) {
    if (value instanceof Number number) {
      long diff = number.longValue();
      // Zero and negative values go straight to CountFormat. Non-numbers fall back to
      // CountRenderer, so a Share still gets its percent.
      setText(diff > 0 ? "+" + CountFormat.format(diff) : CountFormat.format(diff));
    } else {
      super.setValue(value);
    }
  }
}
