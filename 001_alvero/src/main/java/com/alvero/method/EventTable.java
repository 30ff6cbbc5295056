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

  @NotNull
  public synchronized Column addColumn(@NotNull String key, int kind) {
    Column column = new Column(this, key, columns.size(), kind, valueCount);
    columns.add(column);
    valueCount += column.getValueCount();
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
