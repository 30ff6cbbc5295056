package com.alvero.method;

import collections.primitive.IntBitSet;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.protocol.generated.EventTablesRecordProto;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The event tables of a session, by id, and their rows.
 */
public final class EventStore {
  @NotNull private final StringResolver strings;
  @NotNull private final LinkedHashMap<Integer, EventTable> tables = new LinkedHashMap<>();
  @NotNull private final LinkedHashMap<Integer, EventTablesRecordProto> descriptions = new LinkedHashMap<>();
  @NotNull private final ColumnProvider columnProvider = new ColumnProvider();
  @NotNull public final Links links = new Links();

  public EventStore(@NotNull StringResolver strings) {
    this.strings = strings;
  }

  @NotNull
  StringResolver getStrings() {
    return strings;
  }

  synchronized void register(@NotNull EventTable table) {
    tables.put(table.id, table);
  }

  /**
   * Records the description a table was declared with.
   */
  public synchronized void add(int tableId, @NotNull EventTablesRecordProto description) {
    descriptions.put(tableId, description);
  }

  /**
   * Adds a row to the table; values hold the ints of every column, in column order.
   */
  public void add(int tableId, int recordId, @NotNull int[] values) {
    EventTable table = getTable(tableId);
    if (table == null) {
      throw new IllegalArgumentException("No event table " + tableId);
    }
    table.addRow(recordId, values);
  }

  /**
   * The columns views add to the tables, for the rows the filter accepts.
   */
  @NotNull
  public ColumnProvider getColumnProvider(@Nullable EventFilter filter) {
    return columnProvider;
  }

  @Nullable
  public synchronized EventTable getTable(int id) {
    return tables.get(id);
  }

  @NotNull
  public synchronized EventTable[] getTables() {
    return new ArrayList<>(tables.values()).toArray(EventTable.EMPTY_ARRAY);
  }

  /**
   * The events that belong with an event, such as the calls made while it lasted; the events of a
   * recording have none.
   */
  public static final class Links {
    @Nullable
    public IntBitSet getLinked(int row) {
      return null;
    }
  }
}
