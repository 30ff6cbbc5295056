package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.protocol.generated.EventColumnProto;
import com.alvero.protocol.generated.EventTableDescriptionProto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One kind of event: its columns and its rows. A row holds the ints of every column, in column
 * order.
 */
public final class EventTable {
  public static final EventTable[] EMPTY_ARRAY = new EventTable[0];

  @NotNull public final EventStore owner;
  public final int id;
  @NotNull private final String name;
  @NotNull private final ArrayList<Column> columns = new ArrayList<>();
  @NotNull private final ArrayList<int[]> rows = new ArrayList<>();
  @NotNull private final ArrayList<Integer> recordIds = new ArrayList<>();
  private int valueCount;
  private boolean custom;
  @Nullable public SpecialColumn2 threadColumn;
  /**
   * The stack trace the event was recorded with, as the id of its innermost frame.
   */
  @Nullable public SpecialColumn2 stackColumn;
  @Nullable public Column startTimeColumn;
  @Nullable public Column endTimeColumn;
  /**
   * The time from start to end, when the table has both.
   */
  @Nullable public TotalColumn durationColumn;
  @Nullable public Column classDetailsColumn;
  @Nullable public Column closeThreadColumn;
  @Nullable public Column closeFrameColumn;

  public EventTable(@NotNull EventStore owner, int id, @NotNull String name) {
    this.owner = owner;
    this.id = id;
    this.name = name;
    owner.register(this);
  }

  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  StringResolver getStrings() {
    return owner.getStrings();
  }

  /**
   * True for a kind of event that the profiled application defines, rather than the JVM.
   */
  public boolean isCustom() {
    return custom;
  }

  public void setCustom(boolean custom) {
    this.custom = custom;
  }

  /**
   * A table whose rows were limited keeps no more; tables here have no limit.
   */
  public boolean isFull() {
    return false;
  }

  /**
   * True for the open and close events of a resource's life; tables here record events alone.
   */
  public boolean isLifecycle() {
    return false;
  }

  /**
   * The columns "uptime_ns" and "uptime_ns.end" are the start and end times, "thread" the thread
   * and "frame" the stack trace.
   */
  @NotNull
  public synchronized Column addColumn(@NotNull String key, int kind) {
    boolean special = kind == Column.KIND_INT && (key.equals("thread") || key.equals("frame"));
    Column column = special
        ? new SpecialColumn2(this, key, columns.size(), kind, valueCount)
        : new Column(this, key, columns.size(), kind, valueCount);
    columns.add(column);
    valueCount += column.getValueCount();
    if (special && key.equals("thread")) {
      threadColumn = (SpecialColumn2) column;
      column.header = "Thread";
    } else if (special) {
      stackColumn = (SpecialColumn2) column;
      column.header = "Stack";
    } else if (kind == Column.KIND_TIME && key.equals("uptime_ns")) {
      startTimeColumn = column;
      column.header = "Start (ms)";
    } else if (kind == Column.KIND_TIME && key.equals("uptime_ns.end")) {
      endTimeColumn = column;
      column.header = "End (ms)";
    }
    if (startTimeColumn != null && endTimeColumn != null && durationColumn == null) {
      durationColumn = new TotalColumn(this, "duration", startTimeColumn, endTimeColumn);
    }
    return column;
  }

  @NotNull
  public synchronized List<Column> getColumns() {
    return Collections.unmodifiableList(new ArrayList<>(columns));
  }

  @Nullable
  public synchronized Column findColumn(@NotNull String key) {
    for (Column column : columns) {
      if (column.key.equals(key)) {
        return column;
      }
    }
    return null;
  }

  /**
   * How many ints a row holds: two for a time column, one for every other.
   */
  public synchronized int getValueCount() {
    return valueCount;
  }

  @NotNull
  public synchronized EventTableDescriptionProto getDescription() {
    EventTableDescriptionProto.Builder result = EventTableDescriptionProto.newBuilder().setId(id).setName(name);
    for (Column column : columns) {
      result.addColumn(EventColumnProto.newBuilder().setName(column.key).setKind(column.kind));
    }
    return result.build();
  }

  synchronized void addRow(int recordId, @NotNull int[] values) {
    if (values.length != valueCount) {
      throw new IllegalArgumentException(name + ": " + values.length + " values for " + valueCount);
    }
    rows.add(values);
    recordIds.add(recordId);
  }

  public synchronized int getRowCount() {
    return rows.size();
  }

  /**
   * The rows the filter accepts; every row without a filter.
   */
  @NotNull
  public IndexIterator rows(@Nullable EventFilter filter) {
    int count = getRowCount();
    return new IndexIterator(count, row -> filter == null || filter.accepts(this, row));
  }

  @NotNull
  public IndexIterator allRows() {
    return rows(null);
  }

  /**
   * The innermost frame of the row's stack trace; 0 for none.
   */
  public int frameOf(int row) {
    return stackColumn == null ? 0 : (int) stackColumn.getLong(row);
  }

  /**
   * True while the event has not ended; the events here are recorded when they end.
   */
  public boolean isOpen(int row) {
    return false;
  }

  /**
   * The column that refers to this table's parent table; null for a table of its own.
   */
  @Nullable
  public synchronized ForeignKeyColumn findParentKey() {
    for (Column column : columns) {
      if (column instanceof ForeignKeyColumn) {
        return (ForeignKeyColumn) column;
      }
    }
    return null;
  }

  @Nullable
  public EventTable getParentTable() {
    ForeignKeyColumn key = findParentKey();
    return key == null ? null : owner.getTable(key.getTargetTableId());
  }

  @NotNull
  public synchronized int[] getRow(int row) {
    return rows.get(row);
  }

  /**
   * The record id the row was added under.
   */
  public synchronized int getRowNumber(int row) {
    return recordIds.get(row);
  }
}
