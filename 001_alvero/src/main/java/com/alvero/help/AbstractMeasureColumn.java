package com.alvero.help;

import com.alvero.ae.calltree.SourcePoint;
import com.alvero.ae.calltree.TreeNode;
import com.alvero.ae.calltree.TreeRowData;
import com.alvero.annotations.NotNull;
import com.alvero.method.Measure;
import com.alvero.method.ProfilingSession;
import com.alvero.ui.format.CountFormat;

/**
 * A measure's column of a call tree: the row's value in the measure's unit, with its share of the
 * total when the measure shows percentages. Text rows, such as a recursion marker, have no value.
 */
public abstract class AbstractMeasureColumn extends LongSink<TreeNode> {
  @NotNull protected final Measure measure;
  @NotNull protected final CallTreeOptions options;
  private boolean valueSet;
  private long total;
  @NotNull private String prefix = "";

  protected AbstractMeasureColumn(@NotNull Measure measure, @NotNull CallTreeOptions options) {
    this.measure = measure;
    this.options = options;
  }

  protected abstract void update(@NotNull TreeRowData row);

  @Override
  protected final void update(@NotNull TreeNode node) {
    if (node instanceof TreeRowData row) {
      update(row);
    }
  }

  /**
   * The value divided by the measure's unit, such as microseconds shown as milliseconds.
   */
  public void setValue(long value, long scale) {
    setValue(scale > 1 ? value / scale : value);
    valueSet = true;
  }

  /**
   * The base of the percentage, in the unit of the value.
   */
  public void setTotal(long total) {
    this.total = total;
  }

  /**
   * Puts the prefix before the value of a row below the top of a reverse tree, whose value is a
   * lower bound of what passed through it.
   */
  public void annotate(@NotNull TreeRowData row, @NotNull ProfilingSession session, @NotNull String prefix) {
    if (row.data instanceof SourcePoint point && !point.isRoot()) {
      this.prefix = prefix;
    }
  }

  @NotNull
  @Override
  public Object getCellValue(@NotNull TreeNode row) {
    Object value = super.getCellValue(row);
    reset();
    return value;
  }

  @NotNull
  @Override
  protected String formatValue() {
    String text;
    if (!valueSet) {
      text = "";
    } else if (total > 0 && measure.isPercentageShown()) {
      text = prefix + CountFormat.format(getValue()) + "  " + (getValue() * 100 / total) + " %";
    } else {
      text = prefix + super.formatValue();
    }
    reset();
    return text;
  }

  private void reset() {
    valueSet = false;
    total = 0;
    prefix = "";
  }
}
