/*
 * Shows per-class totals in a scrollable tree table built by ClassListTables over a shared Rows
 * model. update collects the totals for a Query on the calling thread. It then sets them into Rows
 * on the event dispatch thread. Its future completes once the rows are set. A Query names the
 * session and, optionally, one class to count.
 */
package com.alvero.help.alloc;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.help.classes.ClassListTables;
import com.alvero.method.ProfilingSession;
import com.alvero.types.ClassRef;
import com.alvero.ui.tree.ScrollableTree;
import com.alvero.ui.tree.TreeTable;

import java.awt.BorderLayout;
import java.util.concurrent.CompletableFuture;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Object counting: the objects a session counted by class, without where they were allocated.
 */
public final class ObjectCountingPanel extends JPanel {
  /**
   * Handed to createTable in the constructor. update writes to it only on the event dispatch
   * thread.
   */
  @NotNull private final ClassListTables.Rows rows = new ClassListTables.Rows();
  @NotNull private final TreeTable<ClassListTables.ClassTotal> table;

  /**
   * The session to count, of one class only unless type is null.
   */
  public static final class Query {
    @NotNull final ProfilingSession session;
    @Nullable final ClassRef type;

    public Query(@NotNull ProfilingSession session, @Nullable ClassRef type) {
      this.session = session;
      this.type = type;
    }
  }

  public ObjectCountingPanel(@NotNull AppResources resources) {
    super(new BorderLayout());
    table = ClassListTables.createTable(resources, rows, "Object counting");
    add(new ScrollableTree(table), BorderLayout.CENTER);
  }

  /**
   * Completes when the table shows the query's counts.
   */
  @NotNull
  public CompletableFuture<Void> update(@NotNull Query query) {
    // Collection runs on the caller's thread before anything is queued. Only the row swap runs on
    // the event dispatch thread.
    ClassListTables.ClassTotal[] counted = ClassListTables.collect(query.session, query.type);
    CompletableFuture<Void> shown = new CompletableFuture<>();
    SwingUtilities.invokeLater(() -> {
      rows.setRows(counted);
      // Completed after setRows, so code that waits on the future finds the new rows already set.
      shown.complete(null);
    });
    return shown;
  }

  @NotNull
  public TreeTable<ClassListTables.ClassTotal> getTable() {
    return table;
  }
}
