package com.alvero.method;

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

  @Nullable
  public synchronized EventTable getTable(int id) {
    return tables.get(id);
  }

  @NotNull
  public synchronized EventTable[] getTables() {
    return new ArrayList<>(tables.values()).toArray(EventTable.EMPTY_ARRAY);
  }
}
