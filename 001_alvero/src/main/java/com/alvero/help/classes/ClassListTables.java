/*
 * Builds the allocation table of a profiling session. collect turns the session's per-class
 * allocation counters into rows and a Rows model holds them. createTable adds a name column plus
 * Objects and Size columns. create wires these up for the whole session. Callers that build their
 * own Rows can swap the data later through setRows.
 */
package com.alvero.help.classes;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.help.CellRenderer;
import com.alvero.help.LongSink;
import com.alvero.help.export.ColumnFactory;
import com.alvero.method.AppModel;
import com.alvero.method.ProfilingSession;
import com.alvero.types.ClassRef;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.tree.ColumnKind;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.function.ToLongFunction;

/**
 * The class list of a session's recorded allocations: each class with the number of its objects
 * and the bytes they stand for.
 */
public final class ClassListTables {
  private ClassListTables() {
  }

  /**
   * One class of the allocations.
   */
  public static final class ClassTotal {
    @NotNull final String name;
    final long count;
    final long size;

    ClassTotal(@NotNull String name, long count, long size) {
      this.name = name;
      this.count = count;
      this.size = size;
    }
  }

  /**
   * The rows of a table whose rows change.
   */
  public static final class Rows extends TreeModelBase<ClassTotal> {
    /**
     * Replaced as a whole by setRows; getRootNodes hands this array to the table on each reload.
     */
    @NotNull private ClassTotal[] rows = new ClassTotal[0];

    public Rows() {
      super(new ClassTotal[0]);
    }

    public void setRows(@NotNull ClassTotal[] rows) {
      this.rows = rows;
      // The table reads the new array only on reload, so the swap and the reload go together.
      reload();
    }

    @NotNull
    @Override
    protected Object[] getRootNodes() {
      return rows;
    }
  }

  @NotNull
  public static TreeTable<ClassTotal> create(@NotNull AppResources resources, @NotNull AppModel model) {
    Rows rows = new Rows();
    rows.setRows(collect(model.getSession(), null));
    return createTable(resources, rows, "Class list");
  }

  /**
   * The classes of the session's allocations, of one class only unless type is null.
   */
  @NotNull
  public static ClassTotal[] collect(@NotNull ProfilingSession session, @Nullable ClassRef type) {
    ArrayList<ClassTotal> rows = new ArrayList<>();
    // Each counter array holds the object count at index 0 and the byte size at index 1. Rows
    // follow the map's iteration order. With a type given, at most one row results: the one whose
    // key equals its class name.
    for (Map.Entry<String, long[]> entry : session.getCallGraph().getAllocationCounters().perClass.entrySet()) {
      if (type == null || type.getClassName().equals(entry.getKey())) {
        rows.add(new ClassTotal(entry.getKey(), entry.getValue()[0], entry.getValue()[1]));
      }
    }
    return rows.toArray(new ClassTotal[0]);
  }

  @NotNull
  public static TreeTable<ClassTotal> createTable(@NotNull AppResources resources, @NotNull Rows rows, @NotNull String title) {
    return new TreeTableBuilder<ClassTotal>()
      .model(rows)
      .column(new ColumnBuilder<ClassTotal>("Class", Comparator.comparing((ClassTotal row) -> row.name), new CellRenderer<ClassTotal>() {
        @Override
        protected void render(@NotNull ChangeEvent<? extends ClassTotal> event) {
          appendText(event.value.name);
        }
      }))
      .column(valueColumn("Objects", "Number of objects allocated", row -> row.count))
      .column(valueColumn("Size", "Bytes the allocated objects take", row -> row.size).defaultSort(true))
      .columnFactory(new ColumnFactory(title))
      .emptyText("No allocation data")
      .persistence(resources.getSettings(), "allocation-classes")
      .build();
  }

  @NotNull
  private static ColumnBuilder<ClassTotal> valueColumn(@NotNull String title, @NotNull String description,
                                                       @NotNull ToLongFunction<ClassTotal> value) {
    // The same function feeds the comparator and the cell, so sorting a column orders rows by
    // exactly the number it shows.
    return new ColumnBuilder<>(title, Comparator.comparingLong(value), new LongSink<ClassTotal>() {
      @Override
      protected void update(@NotNull ClassTotal row) {
        setValue(value.applyAsLong(row));
      }
    }, description, ColumnKind.VALUE);
  }
}
