/*
 * Allocation variant of the back-trace action: it sets its title, description and shortcut, and
 * its update decides from context queries whether it is enabled.
 */
package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextQueries;

public final class AllocationBackTracesAction extends BackTraceAction {

  public AllocationBackTracesAction() {
    setTitle("Method Back Traces{k}");
    setDescription("View back traces of the selected method. Available when snapshot has recorded allocations.");
    setShortcut("control shift M");
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    // All four checks must pass: a tab in the context, no selected tab context, a target set and
    // an unflagged snapshot.
    setEnabled(
        context.hasData(ContextKeys.tabKey) && ContextQueries.findSelectedTabContext(context) == null
            && ContextQueries.findTargetSet(context) != null
            && ContextQueries.findUnflaggedSnapshot(context) != null);
  }
}
