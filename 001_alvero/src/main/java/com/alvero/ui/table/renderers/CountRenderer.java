/*
 * Renders count cells right-aligned. A Share shows its count plus a rounded percent of its total,
 * a plain Number shows just the count, and anything else shows nothing.
 */
package com.alvero.ui.table.renderers;

import com.alvero.annotations.Nullable;
import com.alvero.ui.format.CountFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Paints a count right-aligned; a count with a total gets its share in percent.
 */
public class CountRenderer extends DefaultTableCellRenderer {
  public CountRenderer() {
    setHorizontalAlignment(SwingConstants.RIGHT);
  }

  @Override
  protected void setValue(@Nullable Object value) {
    if (value instanceof CountColumnValue.Share share) {
      // A total of zero or less gives no percent, which avoids a division by zero. For example,
      // count 3 of total 8 is 37.5, which rounds to 38 and shows as " (38%)".
      String percent = share.total() > 0 ? String.format(" (%d%%)", Math.round(100.0 * share.count() / share.total())) : "";
      setText(CountFormat.format(share.count()) + percent);
    } else if (value instanceof Number number) {
      setText(CountFormat.format(number.longValue()));
    } else {
      setText("");
    }
  }
}
