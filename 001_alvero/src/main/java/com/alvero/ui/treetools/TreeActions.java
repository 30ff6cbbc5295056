package com.alvero.ui.treetools;

import com.alvero.actions.AllocationBackTracesAction;
import com.alvero.actions.AllocationMergedCalleesAction;
import com.alvero.actions.AllocationMethodByNameAction;
import com.alvero.actions.CpuMergedCalleesAction;
import com.alvero.actions.CpuMethodByNameAction;
import com.alvero.actions.ExcludeMethodAction;
import com.alvero.actions.ExcludeSubtreeAction;
import com.alvero.actions.FocusMethodAction;
import com.alvero.actions.FocusSubtreeAction;
import com.alvero.actions.MethodBackTracesAction;
import com.alvero.ae.calltree.MethodNameSearch;
import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.method.AppModel;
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

  /**
   * The popup items of CPU call trees: back traces, merged callees, method by name and what-if.
   */
  @NotNull
  public static ActionGroup cpuActions(@NotNull AppResources resources) {
    ActionGroup group = new ActionGroup(new MethodBackTracesAction(), new CpuMergedCalleesAction(),
      new CpuMethodByNameAction(resources.getIcons(), new MethodNameSearch()));
    group.addSeparator();
    group.add(new ExcludeMethodAction(resources));
    group.add(new FocusMethodAction(resources));
    group.add(new ExcludeSubtreeAction(resources));
    group.add(new FocusSubtreeAction(resources));
    return group;
  }

  /**
   * The popup items of allocation call trees: back traces, merged callees and method by name.
   */
  @NotNull
  public static ActionGroup allocationActions(@NotNull AppResources resources, @NotNull AppModel model) {
    return new ActionGroup(new AllocationBackTracesAction(), new AllocationMergedCalleesAction(),
      new AllocationMethodByNameAction(resources.getIcons(), new MethodNameSearch()));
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
