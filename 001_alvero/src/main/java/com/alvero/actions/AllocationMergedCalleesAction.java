/*
 * Allocation variant of the merged-callees action, which sets its label and shortcut and is
 * enabled only through context lookups.
 */
package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextQueries;

public final class AllocationMergedCalleesAction extends MergedCalleesAction {

  public AllocationMergedCalleesAction() {
    setTitle("Method Merged Callees{C}");
    setDescription("View merged callees of the selected method. Available when snapshot has recorded allocations.");
    setShortcut("control M");
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    // Unlike the back-traces variant, no tab key is checked; it needs no selected tab context, a
    // target set and an unflagged snapshot.
    setEnabled(
        ContextQueries.findSelectedTabContext(context) == null
            && ContextQueries.findTargetSet(context) != null
            && ContextQueries.findUnflaggedSnapshot(context) != null);
  }
}
