package com.alvero.ui.treetools;

import com.alvero.annotations.NotNull;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.tree.TreeTable;

/**
 * The popup items of call trees: the method actions of a scope, and the tree's own extras.
 */
public final class TreeActions {
  public enum Extra {
    EXPAND_SELECTED
  }

  private TreeActions() {
  }

  /**
   * The extra first, then the group's items.
   */
  @NotNull
  public static ActionGroup with(@NotNull ActionGroup group, @NotNull Extra extra) {
    return new ActionGroup(new ExpandSelectedAction(), group);
  }

  private static final class ExpandSelectedAction extends ActionItem {
    ExpandSelectedAction() {
      setTitle("Expand Selected");
      setShortcut("control E");
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
      if (context.getComponent() instanceof TreeTable<?> table) {
        expand(table);
      }
    }

    private static <T> void expand(@NotNull TreeTable<T> table) {
      for (T node : table.getSelectedItems()) {
        table.expand(node, Integer.MAX_VALUE);
      }
    }

    @Override
    public void update(@NotNull ComponentContext context) {
      setEnabled(context.getComponent() instanceof TreeTable<?> table && table.getSelectedItem() != null);
    }
  }
}
