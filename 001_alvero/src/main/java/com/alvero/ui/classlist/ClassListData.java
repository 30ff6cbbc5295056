/*
 * Holds the result of one class-list computation: the session it came from, the rows, a total and
 * a map from class to row. It is filled through chained setters that each return this. setRows
 * copies the collection into a new list, but setRowMap stores the given map as it is, so later
 * changes to that map show through.
 */
package com.alvero.ui.classlist;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.ProfilingSession;
import com.alvero.types.ClassRef;
import com.alvero.ui.table.ClassRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The rows of a class list computed from a session, their total and the rows by class.
 */
public final class ClassListData {
  @Nullable private ProfilingSession snapshot;
  /**
   * Starts empty, so a view can render before any load.
   */
  @NotNull private List<ClassRow> rows = List.of();
  private long total;
  @NotNull private HashMap<ClassRef, ClassRow> rowMap = new HashMap<>();

  @NotNull
  public ClassListData setSnapshot(@NotNull ProfilingSession snapshot) {
    this.snapshot = snapshot;
    return this;
  }

  @Nullable
  public ProfilingSession getSnapshot() {
    return snapshot;
  }

  @NotNull
  public ClassListData setRows(@NotNull Collection<ClassRow> rows) {
    this.rows = new ArrayList<>(rows);
    return this;
  }

  @NotNull
  public List<ClassRow> getRows() {
    return rows;
  }

  @NotNull
  public ClassListData setTotal(long total) {
    this.total = total;
    return this;
  }

  public long getTotal() {
    return total;
  }

  @NotNull
  public ClassListData setRowMap(@NotNull HashMap<ClassRef, ClassRow> rowMap) {
    this.rowMap = rowMap;
    return this;
  }

  @NotNull
  public HashMap<ClassRef, ClassRow> getRowMap() {
    return rowMap;
  }
}
