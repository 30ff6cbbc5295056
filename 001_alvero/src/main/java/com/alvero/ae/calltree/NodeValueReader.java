/*
 * Exposes the tree table's current selection to TreeViewBase as a method, a call site or a
 * call-tree row, with each getter returning the selected value only when it has that type and null
 * otherwise.
 */
package com.alvero.ae.calltree;

import com.alvero.ui.tree.TreeTable;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.method.MethodInfo;

public class NodeValueReader extends TreeViewBase<TreeTable<?>> {
  public NodeValueReader(@NotNull TreeTable<?> treeTable) {
    super(treeTable);
  }

  @Override
  @Nullable2 protected final MethodInfo getPrimaryValue() {
    Object object = view.getSelectedValue();
    return object instanceof MethodInfo ? ((MethodInfo)object) : null;
  }

  @Override
  @Nullable2 protected SourcePoint getOverrideNode() {
    Object object = view.getSelectedValue();
    return object instanceof SourcePoint ? ((SourcePoint)object) : null;
  }

  @Override
  @Nullable2 protected final TreeRowData getSelectedNode() {
    Object object = view.getSelectedValue();
    return object instanceof TreeRowData ? ((TreeRowData)object) : null;
  }
}
