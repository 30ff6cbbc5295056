/*
 * Reads the selected row's key from the subclass, writes the thread name and the formatted stack
 * into a read-only text area, and shows it in a dialog whose only action is OK. The static
 * `formatStack` is also used by the CSV export.
 */
package com.alvero.ae.grouping;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.method.AppModel;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.FrameTable;
import com.alvero.method.MethodInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.ui.DialogPanel;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.tree.TreeTable;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * "Open Full Stack": shows the whole stack trace of the selected event row, with its thread.
 */
abstract class ObjectRowLoader<T> extends ActionItem {
  @NotNull private final TreeTable<T> table;
  @NotNull private final AppModel model;

  ObjectRowLoader(@NotNull AppResources resources, @NotNull TreeTable<T> table, @NotNull AppModel model) {
    this.table = table;
    this.model = model;
    setTitle("Open Full Stack");
  }

  @NotNull
  abstract LoaderKey countsFor(@NotNull T row);

  @Override
  public void update(@NotNull ComponentContext context) {
    T row = table.getSelectedItem();
    // Both a stack of 0 and the -1 of no stack disable the action, matching `formatStack`'s loop,
    // which stops at any frame id of 0 or below.
    setEnabled(row != null && countsFor(row).stack > 0);
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    start();
  }

  /**
   * This can be called without `update`, so the selection is read again here, and the stack id is
   * not checked; with no stack the text holds at most the thread line.
   */
  public void start() {
    T row = table.getSelectedItem();
    if (row == null) {
      return;
    }
    LoaderKey key = countsFor(row);
    ProfilingSession session = model.getSession();
    StringBuilder text = new StringBuilder();
    // A thread of 0 means none, so no lookup is made; a thread id the finalizers cannot find also
    // leaves out the thread line.
    FinalizerInfo thread = key.thread > 0 ? session.getFinalizers().find(key.thread) : null;
    if (thread != null) {
      text.append("Thread: ").append(thread.getName()).append('\n');
    }
    text.append(formatStack(session, key.stack));

    JTextArea area = new JTextArea(text.toString(), 20, 80);
    area.setEditable(false);
    DialogPanel dialog = new DialogPanel();
    dialog.setActions(dialog.getOkAction());
    dialog.setParentComponent(table);
    dialog.add(new JScrollPane(area), BorderLayout.CENTER);
    dialog.showDialog("Stack Trace");
  }

  /**
   * The methods of a stack trace, innermost first, one a line.
   */
  @NotNull
  static String formatStack(@NotNull ProfilingSession session, int stack) {
    StringBuilder result = new StringBuilder();
    FrameTable frames = session.getFrameTable();
    // Walks from the given frame through `parentOf` until an id of 0 or below, innermost first:
    // stack 7 whose parent is 3, whose parent is 0, gives the line for 7, then the line for 3.
    for (int frame = stack; frame > 0; frame = frames.parentOf(frame)) {
      MethodInfo method = session.findFrameInfo(frame);
      // Frames with no method info, or whose method is marked own, add no line, so there can be
      // fewer lines than frames.
      if (method != null && !method.own) {
        result.append(method.getDeclaringClass().getClassName()).append('.').append(method.getName())
            .append(method.getSignature().getDisplayText()).append('\n');
      }
    }
    return result.toString();
  }
}
