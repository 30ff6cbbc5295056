/*
 * Builds the Expand All and Collapse All context-menu actions, each of which acts on the TreeTable
 * that contains the context's component. The returned ActionGroup holds two TreeAction items that
 * share the same table lookup and differ only in the TreeTable method they call.
 */
package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.ComponentUtils;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.tree.TreeTable;

import java.util.function.Consumer;

/**
 * Stock actions of the tree tables, for their context menus.
 */
public final class ActionFactory {
  public enum ActionType {
    EXPAND_COLLAPSE_ALL
  }

  private ActionFactory() {
  }

  @NotNull
  public static ActionGroup create(@NotNull ActionType type) {
    return new ActionGroup(new TreeAction("Expand All", TreeTable::expandAll), new TreeAction("Collapse All", TreeTable::collapseAll));
  }

  /**
   * Acts on the tree table the context is in.
   */
  private static final class TreeAction extends ActionItem {
    /**
     * The TreeTable method to run on the table that is found, such as expandAll.
     */
    @NotNull private final Consumer<TreeTable<?>> action;

    TreeAction(@NotNull String title, @NotNull Consumer<TreeTable<?>> action) {
      this.action = action;
      setTitle(title);
    }

    @Nullable
    private static TreeTable<?> findTable(@NotNull ComponentContext context) {
      return ComponentUtils.findAncestor(TreeTable.class, context.getComponent());
    }

    @Override
    public void update(@NotNull ComponentContext context) {
      // Disabled when ComponentUtils.findAncestor finds no TreeTable above the context's
      // component.
      setEnabled(findTable(context) != null);
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
      // Looked up again when the action is performed, and nothing happens if no table is found.
      TreeTable<?> table = findTable(context);
      if (table != null) {
        action.accept(table);
      }
    }
  }
}
