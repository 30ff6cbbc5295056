/*
 * Builds a TreeTable of ClassRow roots whose model reads the rows from the current ClassListData,
 * so new rows appear by replacing data and calling reload. load runs the builder function on the
 * common pool. Then, on the event dispatch thread, it swaps in the data, notifies onDataLoaded and
 * reloads the table. The table publishes the selected row's class and the data's session through
 * ContextRegistry suppliers; these are read at lookup time, so they follow each load.
 */
package com.alvero.ui.classlist;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.help.CellRenderer;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.PopupMenus;
import com.alvero.help.SettingEntry;
import com.alvero.help.export.ColumnFactory;
import com.alvero.types.ClassRef;
import com.alvero.ui.SnapshotQuery;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.table.ClassRow;
import com.alvero.ui.table.DataProvider;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.tree.ScrollableTree;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;

import java.awt.BorderLayout;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A list of classes with a column per count, computed on a worker thread from a query. The
 * selected class is published in the context.
 */
public final class ClassListView extends JPanel {
  @NotNull private final Function<SnapshotQuery, ClassListData> builder;
  @NotNull private final TreeTable<ClassRow> table;
  @NotNull private ClassListData data = new ClassListData();
  @Nullable private Consumer<ClassListData> onDataLoaded;

  @SuppressWarnings("unchecked")
  public ClassListView(@NotNull AppResources resources, @NotNull Function<SnapshotQuery, ClassListData> builder,
                       @NotNull List<ColumnBuilder<ClassRow>> columns, @NotNull String id, @NotNull String title,
                       @NotNull ActionGroup actions, @Nullable String emptyText) {
    super(new BorderLayout());
    this.builder = builder;
    TreeTableBuilder<ClassRow> tableBuilder = new TreeTableBuilder<ClassRow>()
        .model(new TreeModelBase<ClassRow>(new ClassRow[0]) {
          @Override
          @NotNull
          protected Object[] getRootNodes() {
            // The rows are read from the current data on every call, so the model keeps no copy of
            // its own between loads.
            return data.getRows().toArray();
          }
        })
        .column(new ColumnBuilder<>("Class", Comparator.comparing(ClassRow::getName), new CellRenderer<ClassRow>() {
          @Override
          protected void render(@NotNull ChangeEvent<? extends ClassRow> event) {
            appendText(event.value.getName());
          }
        }))
        .columnFactory(new ColumnFactory(title))
        .emptyText(emptyText)
        .rootVisible(false)
        .persistence(resources.getSettings(), id);
    for (ColumnBuilder<ClassRow> column : columns) {
      DataProvider<? super ClassRow> provider = column.getProvider();
      // A column with a data provider gets a comparator on its cell value, cast to Comparable; a
      // column without one keeps its own. The values of such a column must be comparable with each
      // other, or sorting throws ClassCastException.
      if (provider != null) {
        column.comparator(Comparator.comparing((ClassRow row) -> (Comparable<Object>) provider.getCellValue(row)));
      }
      tableBuilder.column(column);
    }
    table = tableBuilder.build();
    add(new ScrollableTree(table), BorderLayout.CENTER);
    ContextRegistry.putSupplier(table, ContextKeys.classKey, () -> {
      ClassRow row = table.getSelectedItem();
      // Returns null when nothing is selected or when the selected row's key is not a ClassRef.
      return row != null && row.key instanceof ClassRef ref ? ref : null;
    });
    // The supplier is read lazily, so it gives the session of the latest load, or null before any
    // load.
    ContextRegistry.putSupplier(table, ContextKeys.profilingSessionKey, () -> data.getSnapshot());
    PopupMenus.install(table, actions);
  }

  /**
   * Runs with the data of each load, before the table shows it.
   */
  @NotNull
  public ClassListView onDataLoaded(@NotNull Consumer<ClassListData> onDataLoaded) {
    this.onDataLoaded = onDataLoaded;
    return this;
  }

  @NotNull
  public ClassListView withSetting(@NotNull SettingEntry setting) {
    ContextRegistry.addBinding(table, setting);
    return this;
  }

  /**
   * Computes the rows of the query on a worker thread and shows them; the future completes once
   * they are shown.
   */
  @NotNull
  public CompletableFuture<ClassListData> load(@Nullable SnapshotQuery query) {
    // supplyAsync without an executor runs the builder on ForkJoinPool.commonPool; a null query is
    // passed on to it unchanged.
    CompletableFuture<ClassListData> shown = CompletableFuture.supplyAsync(() -> builder.apply(query))
        .thenApplyAsync(loaded -> {
          data = loaded;
          if (onDataLoaded != null) {
            onDataLoaded.accept(loaded);
          }
          table.reload();
          return loaded;
        }, SwingUtilities::invokeLater);
    // Failures are reported on a separate branch; the returned future still completes
    // exceptionally for its callers.
    shown.exceptionally(ClipboardUtil.reportFailure());
    return shown;
  }
}
