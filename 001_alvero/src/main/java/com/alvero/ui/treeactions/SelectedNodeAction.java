/*
 * An action item that reads the selected row through a supplier each time it updates or runs, so
 * it has no selection state of its own. Update enables it only when CallMarks reports the row as
 * marked. Perform clears the mark on the row itself or, failing that, unmarks all marks for the
 * row, then runs refresh so the tree shows the expanded calls.
 */
package com.alvero.ui.treeactions;

import com.alvero.ae.calltree.CallMarks;
import com.alvero.ae.calltree.CallNodeRenderer;
import com.alvero.ae.calltree.CallTreeModel;
import com.alvero.ae.calltree.TreeRowData;
import com.alvero.annotations.NotNull;
import com.alvero.help.IconRegistry;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;

import java.util.function.Supplier;

/**
 * Expands the filtered calls of the selected row: the ones collapsed below a filtered call, or else
 * the ones hidden above the row.
 */
public final class SelectedNodeAction extends ActionItem {
  @NotNull private final CallTreeModel model;
  @NotNull private final Supplier<TreeRowData> selection;
  @NotNull private final Runnable refresh;

  public SelectedNodeAction(@NotNull IconRegistry icons, @NotNull CallTreeModel model,
                            @NotNull Supplier<TreeRowData> selection, @NotNull Runnable refresh) {
    this.model = model;
    this.selection = selection;
    this.refresh = refresh;
    setTitle(CallNodeRenderer.EXPAND_FILTERED_CALLS_TEXT);
    setIcon(icons.expandAllIcon);
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    TreeRowData row = selection.get();
    if (row == null) {
      return;
    }
    // isMarkedOn separates a mark on this very row, which is cleared alone, from the other marked
    // case that update enabled, which unmarkAll clears at once.
    if (CallMarks.isMarkedOn(model, row)) {
      CallMarks.setMarked(false, model, row);
    } else {
      CallMarks.unmarkAll(model, row);
    }
    refresh.run();
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    TreeRowData row = selection.get();
    setEnabled(row != null && CallMarks.isMarked(model, row));
  }
}
