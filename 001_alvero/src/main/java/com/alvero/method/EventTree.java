package com.alvero.method;

import com.alvero.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Event tables arranged by their parent keys: a table whose parent key points at another table is
 * that table's child.
 */
public final class EventTree {
  @NotNull private final EventTable[] tables;

  public EventTree(@NotNull EventTable[] tables) {
    this.tables = tables;
  }

  @NotNull
  public List<EventTable> getRoots() {
    List<EventTable> result = new ArrayList<>();
    for (EventTable table : tables) {
      if (table.getParentTable() == null) {
        result.add(table);
      }
    }
    return result;
  }

  @NotNull
  public List<EventTable> getChildren(@NotNull EventTable parent) {
    List<EventTable> result = new ArrayList<>();
    for (EventTable table : tables) {
      EventTable tableParent = table.getParentTable();
      if (tableParent != null && tableParent.id == parent.id) {
        result.add(table);
      }
    }
    return result;
  }
}
