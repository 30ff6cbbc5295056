/*
 * Sums the wait records of a session into one row per key and shows them in a three-column tree
 * table. show stores the session and reloads the table. The model's getRootNodes then calls
 * collect, which walks the session's call-graph records, keys each with keyOf, keeps those that
 * have waits and pass the filter, and adds their time and count to the key's row. Both the session
 * and the selected row's key are published in the table's context. isUnder is the frame test that
 * callers build their filters from.
 */
package com.alvero.ae.monitor;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.help.CellRenderer;
import com.alvero.help.LongSink;
import com.alvero.help.SettingEntry;
import com.alvero.help.export.ColumnFactory;
import com.alvero.method.AppModel;
import com.alvero.method.CallRecords;
import com.alvero.method.FrameTable;
import com.alvero.method.ProfilingSession;
import com.alvero.rx.Disposables;
import com.alvero.rx.Schedulers;
import com.alvero.ui.context.ContextKey;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.tree.ScrollableTree;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.swing.JComponent;

/**
 * A table of monitor waits summed by a key of the wait (its owner thread or its monitor class),
 * with wait time and wait count; the selected key is published in the context.
 */
final class WaitTable<K> {
  /**
   * One key's totals; time and count start at zero, and only collect adds to them.
   */
  static final class Row<K> {
    @NotNull final K key;
    long time;
    long count;

    Row(@NotNull K key) {
      this.key = key;
    }
  }

  /**
   * Null until the first show; until then collect yields no rows and the context supplies null for
   * the session.
   */
  @Nullable private ProfilingSession session;
  @NotNull private final BiFunction<ProfilingSession, CallRecords.Record, K> keyOf;
  @NotNull private final Predicate<CallRecords.Record> filter;
  @NotNull private final TreeTable<Row<K>> table;

  @SuppressWarnings("unchecked")
  WaitTable(@NotNull AppResources resources, @NotNull String title, @NotNull SettingEntry help, @NotNull ContextKey<K> selectionKey,
            @NotNull BiFunction<ProfilingSession, CallRecords.Record, K> keyOf, @NotNull Predicate<CallRecords.Record> filter) {
    this.keyOf = keyOf;
    this.filter = filter;
    // Java cannot create a generic array, so an empty raw Row array is cast; the real roots come
    // from getRootNodes.
    TreeModelBase<Row<K>> model = new TreeModelBase<>((Row<K>[]) new Row[0]) {
      @Override
      @NotNull
      protected Object[] getRootNodes() {
        return collect().toArray();
      }
    };
    table = new TreeTableBuilder<Row<K>>().model(model)
        .column(new ColumnBuilder<>(title, Comparator.comparing((Row<K> row) -> row.key.toString()), new CellRenderer<Row<K>>() {
          @Override
          protected void render(@NotNull ChangeEvent<? extends Row<K>> event) {
            appendText(event.value.key.toString());
          }
        }))
        .column(new ColumnBuilder<>(WaitTimeTree.waitTimeName(), Comparator.comparingLong((Row<K> row) -> row.time), new LongSink<Row<K>>() {
          @Override
          protected void update(@NotNull Row<K> row) {
            // The summed time is shown divided by one million, and integer division drops the
            // remainder: 2,500,000 shows as 2.
            setValue(row.time / 1_000_000);
          }
        }).defaultSort(true))
        .column(new ColumnBuilder<>(WaitCountTree.waitCountName(), Comparator.comparingLong((Row<K> row) -> row.count), new LongSink<Row<K>>() {
          @Override
          protected void update(@NotNull Row<K> row) {
            setValue(row.count);
          }
        }))
        .columnFactory(new ColumnFactory(title))
        .rootVisible(false)
        .build();
    // The supplier reads the selection each time it is asked, so context users see the current
    // row's key, or null when nothing is selected.
    ContextRegistry.putSupplier(table, selectionKey, () -> {
      Row<K> row = table.getSelectedItem();
      return row == null ? null : row.key;
    });
    // Supplies the session last passed to show, not a fixed one.
    ContextRegistry.putSupplier(table, ContextKeys.profilingSessionKey, () -> session);
    ContextRegistry.addBinding(table, help);
  }

  @NotNull
  JComponent getComponent() {
    // Each call wraps the same table in a new ScrollableTree.
    return new ScrollableTree(table);
  }

  /**
   * The table following the model's sessions.
   */
  @NotNull
  JComponent follow(@NotNull AppModel model) {
    JComponent component = getComponent();
    // Each session update of the model is passed to show on the event dispatch thread, where the
    // Swing table is changed.
    Disposables.sessionUpdates(model, component).observeOn(Schedulers.edt()).subscribe(this::show);
    return component;
  }

  /**
   * Shows the waits of the session.
   */
  void show(@NotNull ProfilingSession snapshot) {
    // The session is stored before reload, so the rows collected during the reload come from this
    // session.
    session = snapshot;
    table.reload();
  }

  @NotNull
  private Collection<Row<K>> collect() {
    // Insertion order keeps rows in the order their keys first appear among the records.
    LinkedHashMap<K, Row<K>> rows = new LinkedHashMap<>();
    // The field is read once into a local, so the whole walk uses one session.
    ProfilingSession snapshot = session;
    if (snapshot != null) {
      snapshot.getCallGraph().getRecords().forEach((i, record) -> {
        K key = keyOf.apply(snapshot, record);
        // Records without a key or without waits are dropped before the filter runs. For keys A, A
        // and B with wait counts 3, 0 and 2, the result is row A with count 3 and row B with count
        // 2.
        if (key != null && record.waitCount > 0 && filter.test(record)) {
          Row<K> row = rows.computeIfAbsent(key, Row::new);
          row.time += record.waitTime;
          row.count += record.waitCount;
        }
      });
    }
    return rows.values();
  }

  /**
   * True when the record's frame is the frame or below it; frame 0, the root, holds every frame.
   */
  static boolean isUnder(@NotNull ProfilingSession snapshot, @NotNull CallRecords.Record record, int frame) {
    FrameTable frames = snapshot.getFrameTable();
    // The walk climbs from the record's node through parentOf until it reaches -1. For a record at
    // node 7 whose parents are 4 and then 0, frames 7, 4 and 0 match, and any other frame gives
    // false.
    for (int f = record.nodeId; f != -1; f = frames.parentOf(f)) {
      if (f == frame) {
        return true;
      }
    }
    return false;
  }
}
