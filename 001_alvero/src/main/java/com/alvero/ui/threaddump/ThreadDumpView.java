package com.alvero.ui.threaddump;

import com.alvero.ae.an.stacktrace.CopyAllStackTracesAction;
import com.alvero.ae.an.stacktrace.CopyStackTraceAction;
import com.alvero.ae.threaddump.ThreadDumpElement;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.help.PopupMenus;
import com.alvero.method.MethodInfo;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.tree.ScrollableTree;
import com.alvero.ui.tree.TreeTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A table of threads whose rows expand to their stacks, with Copy Stack Trace and Copy All Stack
 * Traces in its popup menu. Subclasses add their columns to table, call finishColumns, and show
 * rows with table.applyUpdate.
 */
public abstract class ThreadDumpView extends JPanel {
  @NotNull protected final AppResources session;
  @NotNull protected final ThreadDumpTable table = new ThreadDumpTable();

  protected ThreadDumpView(@NotNull AppResources session) {
    super(new BorderLayout());
    this.session = session;
  }

  /**
   * Runs the listener when the action with the id is invoked on the view.
   */
  protected void onAction(@NotNull String id, @NotNull ActionListener listener) {
    getActionMap().put(id, new AbstractAction(id) {
      @Override
      public void actionPerformed(ActionEvent event) {
        listener.actionPerformed(event);
      }
    });
  }

  /**
   * Builds the table of the columns added and publishes its selected thread and all its threads.
   */
  protected void finishColumns() {
    TreeTable<ThreadDumpElement> treeTable = table.getTreeTable();
    add(new ScrollableTree(treeTable), BorderLayout.CENTER);
    ContextRegistry.putSupplier(this, ContextKeys.threadNodeKey, this::getSelectedThread);
    ContextRegistry.putSupplier(this, ContextKeys.threadNodesKey, () -> table.getRows().stream().filter(ThreadRow.class::isInstance).toList());
    ActionItem copy = new CopyStackTraceAction(session);
    ActionItem copyAll = new CopyAllStackTracesAction(session);
    PopupMenus.install(treeTable, new ActionGroup(copy, copyAll));
    KeyStroke shortcut = (KeyStroke) copyAll.getValue(Action.ACCELERATOR_KEY);
    treeTable.getInputMap(JComponent.WHEN_FOCUSED).put(shortcut, "copy-all-stack-traces");
    treeTable.getActionMap().put("copy-all-stack-traces", copyAll);
  }

  /**
   * The frames stacks show.
   */
  @NotNull
  protected Predicate<MethodInfo> getFilter() {
    return method -> true;
  }

  /**
   * The selected thread, or the thread of the selected stack line.
   */
  @Nullable
  private ThreadDumpElement getSelectedThread() {
    TreeTable<ThreadDumpElement> treeTable = table.getTreeTable();
    ThreadDumpElement selected = treeTable.getSelectedItem();
    while (selected != null && !(selected instanceof ThreadRow)) {
      selected = treeTable.getTreeModel().getParent(selected);
    }
    return selected;
  }
}
