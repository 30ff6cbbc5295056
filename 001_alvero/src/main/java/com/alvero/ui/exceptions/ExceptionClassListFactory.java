/*
 * Builds the two "Exceptions by class" tables: one totals thrown exceptions per throwing class for
 * the current query, the other compares two sessions class by class. Both read the call graph's
 * exception records, skip frame 0 and group counts by each record's location. The diff table
 * reuses the per-class summary for each session and joins the two results over the union of
 * classes.
 */
package com.alvero.ui.exceptions;

import com.alvero.actions.StandardActions;
import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.base.WorkerThread;
import com.alvero.method.CallGraph;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;
import com.alvero.types.ClassRef;
import com.alvero.help.LongSink;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.ui.SnapshotQuery;
import com.alvero.ui.classlist.ClassListData;
import com.alvero.ui.classlist.ClassListView;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.table.ClassRow;
import com.alvero.ui.table.renderers.CountColumnValue;
import com.alvero.ui.table.renderers.CountRenderer;
import com.alvero.ui.table.renderers.DiffRenderer;
import com.alvero.ui.table.renderers.NewCountRenderer;
import com.alvero.util.ByteCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.ToLongFunction;

public final class ExceptionClassListFactory {
  public static @NotNull ClassListView createExceptionClassList(@NotNull AppResources r) {
    // Shared with the count column and given the grand total through onDataLoaded once the data is
    // loaded.
    CountColumnValue selectedClass = new CountColumnValue();
    return new ClassListView(
        r,
        ExceptionClassListFactory::buildClassSummary,
        List.of(
            ColumnBuilder.create(ExceptionCountMetric.countLabel())
                .description(ExceptionCountMetric.exceptionCountDescription())
                .renderer(new CountRenderer())
                .value(selectedClass)
                .defaultSort(true)),
        "exceptions-class-list",
        "Exceptions by class",
        StandardActions.createCommonActions(r),
        null)
        .onDataLoaded(node -> selectedClass.setTotal(node.getTotal()))
        .withSetting(new SettingEntry(SettingKeys.EXCEPTION_CLASS, "Exception class"));
  }

  private static @WorkerThread @NotNull ClassListData buildClassSummary(@NotNull SnapshotQuery m) {
    // Must run off the UI thread, which the assertion enforces; buildDiffSummary calls this and so
    // carries the same requirement.
    Assertions.assertBackground();
    ProfilingSession snapshot = m.getSnapshot();
    CallGraph cg = snapshot.getCallGraph();
    FinalizerInfo finalizerInfo = m.getThreadFilter();
    Ancestry selectedNode = m.getNodeFilter();

    final ByteCounter totalExceptions = new ByteCounter();
    final HashMap<ClassRef, ClassRow> map = new HashMap<>();
    cg.getExceptions().forEach((i, e) -> {
      int frame = e.frame;
      if (frame == 0) return;
      // A node filter keeps only records whose frame it contains; a thread filter keeps only
      // records from the thread whose id it holds.
      if (selectedNode != null && !selectedNode.contains(frame)) return;
      if (finalizerInfo != null && finalizerInfo.id != e.thread) return;

      long count = e.count;
      // One row per class: the first record creates a zeroed row and later records add to its
      // count, e.g. records of 2 and 5 for the same class give 7.
      map.computeIfAbsent(e.location, key -> new ClassRow(key, 0, 0, 0, 0, 0)).count += count;
      totalExceptions.add(count);
    });

    // The row map is kept so buildDiffSummary can look classes up by location.
    return new ClassListData().setSnapshot(snapshot).setRows(map.values()).setTotal(totalExceptions.getTotal()).setRowMap(map);
  }

  public static @NotNull ClassListView createClassDiffList(@NotNull AppResources r, @NotNull ProfilingSession oldSnapshot, @NotNull ProfilingSession newSnapshot) {
    ClassListView panel = new ClassListView(
        r,
        dummy -> buildDiffSummary(oldSnapshot, newSnapshot),
        List.of(
            ColumnBuilder.create("Count Diff.")
                .description("Exception throw count difference")
                .renderer(new DiffRenderer())
                .value(createCountColumn(true, row -> row.diff))
                .defaultSort(true),
            ColumnBuilder.create("Old Count").description(ExceptionCountMetric.exceptionCountDescription()).renderer(new CountRenderer()).value(createCountColumn(false, row -> row.count)),
            ColumnBuilder.create("New Count").description(ExceptionCountMetric.exceptionCountDescription()).renderer(new NewCountRenderer()).value(createCountColumn(false, row -> row.newCount))),
        "exceptions-class-list",
        "Exceptions by class",
        StandardActions.createCommonActions(r),
        null);
    // Loaded once at creation with a null query; the loader ignores its argument and always
    // compares the two sessions given here.
    panel.load((SnapshotQuery)null);
    return panel;
  }

  private static @NotNull ClassListData buildDiffSummary(@NotNull ProfilingSession oldSnapshot, @NotNull ProfilingSession newSnapshot) {
    HashMap<ClassRef, ClassRow> oldMap = buildClassSummary(new SnapshotQuery(oldSnapshot)).getRowMap();
    HashMap<ClassRef, ClassRow> newMap = buildClassSummary(new SnapshotQuery(newSnapshot)).getRowMap();

    // The union means classes thrown in only one session still get a row.
    HashSet<ClassRef> union = new HashSet<>();
    union.addAll(oldMap.keySet());
    union.addAll(newMap.keySet());
    ArrayList<ClassRow> list = new ArrayList<>(union.size());

    // Default row with count 0, returned when a class is absent from one of the maps.
    ClassRow zero = new ClassRow("unused", 0, 0, 0, 0, 0);
    for (ClassRef location : union) {
      long oldCount = oldMap.getOrDefault(location, zero).count;
      long newCount = newMap.getOrDefault(location, zero).count;
      // Each row holds old count, new count and new minus old; e.g. old 5 and new 8 give 3, and a
      // class seen only in the new session with 4 gives old 0 and diff 4.
      list.add(new ClassRow(location, oldCount, newCount, 0, newCount - oldCount, 0));
    }

    // Unlike buildClassSummary, no total or row map is set on the diff result.
    return new ClassListData().setSnapshot(newSnapshot).setRows(list);
  }

  /**
   * isDiff goes to LongSink as allowNegative. valueFunction picks which row field this column shows.
   */
  private static @NotNull LongSink<ClassRow> createCountColumn(boolean isDiff, @NotNull ToLongFunction<ClassRow> valueFunction) {
    return new LongSink<ClassRow>(isDiff) {
      @Override protected void update(@NotNull ClassRow data) {
        // Called per row; stores the field chosen by valueFunction as this column's value.
        setValue(valueFunction.applyAsLong(data));
      }
    };
  }
}
