/*
 * A Sorter predicate that keeps tree nodes with at least one non-zero measure value, unless the
 * system property read at class load makes it accept every node.
 */
package com.alvero.ae.calltree;

import com.alvero.help.table.Sorter;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.method.Measure;
import com.alvero.util.Properties;

public final class NodeFilter implements Sorter {

  @NotNull private final Measure[] filters;
  private final static boolean acceptAll = Properties.getBoolean("yjp.accept.all", false);

  public NodeFilter(@NotNull Measure[] filters) {
    Assertions.assertNotEmpty(filters);
    this.filters = filters;
  }

  public boolean matches(@NotNull TreeNode node) {
    return acceptAll || hasNonZeroCounts(node, filters);
  }

  /**
   * Nodes that are not TreeRowData always pass. A row whose value count differs from the measure
   * count fails an assertion. Negative values count as non-zero, so [0, -4] passes and [0, 0] does
   * not.
   */
  public static boolean hasNonZeroCounts(@NotNull TreeNode node, @NotNull Measure[] filters) {
    if (!(node instanceof TreeRowData)) {
      return true;
    }
    TreeRowData row = (TreeRowData)node;
    long[] values = row.values;
    if (values.length != filters.length)
      Assertions.fail();
    for (long v : values) {
      if (Math.abs(v) != 0)
        return true;
    }
    return false;
  }

  @Override
  public boolean accept(@NotNull Object node) {
    return matches((TreeNode)node);
  }
}
