/*
 * Compares invocation counts between an old and a new call count table. Methods are keyed by their
 * old ids and reach the new table only through mappings added with addMapping.
 */
package com.alvero.ae.calltree;

import a.a.ab;

import com.alvero.annotations.NotNull;
import com.alvero.method.MethodInfo;
import com.alvero.method.CallCountMap;

public class MeasureDelta {
  private final @NotNull CallCountMap oldTable;
  private final @NotNull CallCountMap newTable;
  // old method id -> id in the new table (0 when absent)
  private final @NotNull ab newIdByOldId;

  public MeasureDelta(@NotNull CallCountMap oldTable, @NotNull CallCountMap newTable) {
    newIdByOldId = new ab();
    this.oldTable = oldTable;
    this.newTable = newTable;
  }

  public @NotNull CallCountMap getNewTable() {
    return newTable;
  }

  public void addMapping(int methodId, int newId) {
    newIdByOldId.aV(methodId, newId);
  }

  public long getNew(@NotNull MethodInfo methodInfo) {
    int index = newIdByOldId.cP(methodInfo.getMethodId());
    // An unmapped method counts as 0 in the new table, so its difference is minus its old count;
    // for example, old 5 gives -5.
    return index == 0 ? 0 : newTable.get(index);
  }

  public long getOld(@NotNull MethodInfo methodInfo) {
    // The old table is indexed directly by the method's own id.
    return oldTable.get(methodInfo.getMethodId());
  }

  public long getDiff(@NotNull MethodInfo methodInfo) {
    return getNew(methodInfo) - getOld(methodInfo);
  }
}
