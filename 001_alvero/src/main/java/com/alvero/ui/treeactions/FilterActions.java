/*
 * Builds a one-item action group whose undo action works on the call tree model's registry of
 * marked nodes. The action is enabled only while the registry reports marked nodes. Performing it
 * calls applyAndPop on the registry and then runs the caller's refresh, so the views redraw with
 * the restored calls.
 */
package com.alvero.ui.treeactions;

import com.alvero.ae.calltree.CallNodeRenderer;
import com.alvero.ae.calltree.CallTreeModel;
import com.alvero.annotations.NotNull;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.flamegraph.FlameGraphCanvas;

/**
 * The undo of the filtered calls a flame graph expanded.
 */
public final class FilterActions {
  private FilterActions() {
  }

  @NotNull
  public static ActionGroup create(@NotNull FlameGraphCanvas canvas, @NotNull CallTreeModel model, @NotNull Runnable refresh) {
    ActionItem undo = new ActionItem() {
      @Override
      public void perform(@NotNull ComponentContext context) {
        // Checked again here, so with nothing marked perform neither pops the registry nor runs
        // refresh.
        if (model.getRegistry().hasMarkedNodes()) {
          model.getRegistry().applyAndPop();
          refresh.run();
        }
      }

      @Override
      public void update(@NotNull ComponentContext context) {
        setEnabled(model.getRegistry().hasMarkedNodes());
      }
    };
    undo.setTitle(CallNodeRenderer.UNDO_EXPAND_FILTERED_CALLS_TEXT);
    return new ActionGroup(undo);
  }
}
