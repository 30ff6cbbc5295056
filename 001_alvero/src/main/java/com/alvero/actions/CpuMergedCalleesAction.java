/*
 * CPU variant of the merged-callees action; it sets its label and shortcut and is enabled from the
 * current context.
 */
package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.help.Scope;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextQueries;

public final class CpuMergedCalleesAction extends MergedCalleesAction {

  public CpuMergedCalleesAction() {
    setTitle("Method Merged Callees{C}");
    setDescription("View merged callees of the selected method");
    setShortcut("control M");
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    // Requires CPU tracking mode, no selected tab context, filter settings and an unflagged
    // snapshot; the mode test runs first and short-circuits the rest.
    setEnabled(
        ContextQueries.getTrackingMode(context) == Scope.CPU
            && ContextQueries.findSelectedTabContext(context) == null
            && ContextQueries.findFilterSettings(context) != null
            && ContextQueries.findUnflaggedSnapshot(context) != null);
  }
}
