/*
 * Shows a snapshot's thread dump in a table with only the thread column. The table is filled once
 * from the last thread-state record of the session's call graph. Each thread the finalizer table
 * knows becomes a row whose children are its stack lines.
 */
package com.alvero.ui.threaddump;

import com.alvero.ae.threaddump.ThreadDumpElement;
import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.help.list.SortableList;
import com.alvero.method.AppModel;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.protocol.generated.ThreadProfilingRecordProto;
import com.alvero.protocol.generated.ThreadStateProto;
import com.alvero.ui.table.Column;

import java.util.List;
import java.util.function.Function;

import javax.swing.JComponent;

/**
 * The thread dump of a heap snapshot: every thread the dump names, with its stack.
 */
public final class ThreadDumpPanel extends ThreadDumpView {
  private ThreadDumpPanel(@NotNull AppResources session, @NotNull ProfilingSession snapshot) {
    super(session);
    Column thread = ThreadColumn.of(session);
    // Columns must be added and the sort column set before finishColumns builds the tree table.
    // Rows can only be applied after that.
    table.addColumn(thread);
    table.setSortColumn(thread);
    finishColumns();
    // The cast pins the builder's element type so getChildren can serve as the child function.
    // DEFAULT expands every thread row to show its stack.
    table.applyUpdate(SortableList.builder().childrenOf((Function<ThreadDumpElement, List<ThreadDumpElement>>) ThreadDumpElement::getChildren)
        .expand(ExpandPolicy.DEFAULT).rows(() -> buildRows(snapshot)));
  }

  @NotNull
  public static JComponent create(@NotNull AppResources session, @NotNull AppModel model) {
    return new ThreadDumpPanel(session, model.getSession());
  }

  @NotNull
  private List<ThreadDumpElement> buildRows(@NotNull ProfilingSession snapshot) {
    ThreadDumpBuilder builder = ThreadDumpBuilder.forSession(snapshot).withFilter(getFilter());
    List<ThreadProfilingRecordProto> records = snapshot.getCallGraph().getThreadRecords();
    if (!records.isEmpty()) {
      // Only the last record in the list is read, and with no records the table stays empty.
      // Threads the finalizer table cannot find are skipped.
      for (ThreadStateProto state : records.get(records.size() - 1).getThreadStateList()) {
        FinalizerInfo thread = snapshot.getFinalizers().find(state.getThread());
        if (thread != null) {
          builder.addRow(new ThreadRow(thread)).setChildren(builder.buildStack(thread, state.getFrame(), null));
        }
      }
    }
    return builder.build();
  }
}
