/*
 * Base for tree models whose rows are TreeRowData: it starts with the empty row array and an
 * optional sorter.
 */
package com.alvero.ae.calltree;

import com.alvero.contract.Nullable2;
import com.alvero.help.table.Sorter;
import com.alvero.ui.tree.TreeModelBase;

public abstract class AbstractTreeModel extends TreeModelBase<TreeRowData> {
  protected AbstractTreeModel(@Nullable2 Sorter<? super TreeRowData> sorter) {
    super(TreeRowData.NO_ROWS, sorter);
  }
}
